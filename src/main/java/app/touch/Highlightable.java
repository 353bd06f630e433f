// A list row that can show and clear a touch highlight while it is dragged or swiped.
package app.touch;

public interface Highlightable {

    void showHighlight();
    void clearHighlight();

}
