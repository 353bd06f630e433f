/*
 * Callback pair that a touch helper uses to toggle a row's visual feedback.
 */
package app.touch;

/** A list row that can show and clear a touch highlight while it is dragged or swiped. */
public interface Highlightable {

    void showHighlight();
    void clearHighlight();

}
