/*
 * Receives swipe dismissals and finished drag moves reported by DragDropCallback.
 */
package app.touch;

public interface ItemTouchListener {

    void onItemDismissed(int position);
    void onItemMoved(int from, int to);

}
