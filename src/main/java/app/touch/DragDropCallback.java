/*
 * ItemTouchHelper callback that reports a drag as one move when it ends and reports a swipe as a
 * dismissal at once. While dragging is enabled, onMove records the first source position and the
 * latest target in a pending move. clearView then passes them to the listener as a single
 * onItemMoved call and resets the state. View holders implementing Highlightable are highlighted
 * when picked up and cleared in clearView.
 */
package app.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragDropCallback extends ItemTouchHelper.SimpleCallback {

    private static class PendingMove {

        int fromPosition;
        int toPosition;

    }

    protected ItemTouchListener listener;

    /**
     * Set for any non-idle action state, so a swipe sets it too; only clearView clears it.
     */
    private boolean dragging;
    private boolean longPressDragEnabled;
    /**
     * Null between drags; created on the first onMove of a drag.
     */
    private PendingMove pendingMove;

    public DragDropCallback(
            ItemTouchListener listener,
            int dragDirs,
            int swipeDirs
    ) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
        // Dragging starts enabled only when some drag direction was given.
        longPressDragEnabled = dragDirs != 0;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            dragging = true;

            if (viewHolder instanceof Highlightable) {
                ((Highlightable) viewHolder).showHighlight();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (dragging) {
            dragging = false;

            if (pendingMove != null) {
                int from = pendingMove.fromPosition;
                int to = pendingMove.toPosition;

                // A drag that ends where it began, for example from 2 back to 2, reports nothing.
                if (from != to) {
                    listener.onItemMoved(from, to);
                }
            }

            pendingMove = null;
        }

        if (viewHolder instanceof Highlightable) {
            ((Highlightable) viewHolder).clearHighlight();
        }
    }

    @Override
    public boolean onMove(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target
    ) {
        // The first call records the starting position. Every call overwrites the target, so only
        // the last one is kept.
        if (dragging && longPressDragEnabled) {

            if (pendingMove == null) {
                pendingMove = new PendingMove();
                pendingMove.fromPosition = source.getAdapterPosition();

            }
            pendingMove.toPosition = target.getAdapterPosition();
        }

        // The return value tells ItemTouchHelper whether the move was accepted; with dragging
        // disabled every move is refused.
        return longPressDragEnabled;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    /**
     * Switching this off mid-drag stops recording targets, but a move already recorded is still
     * reported in clearView.
     */
    public void setLongPressDragEnabled(boolean value) {
        longPressDragEnabled = value;
    }

}
