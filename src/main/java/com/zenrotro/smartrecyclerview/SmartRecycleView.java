/*
 * Adds ListView-like behaviour to a RecyclerView. Click and long-click listeners are attached to
 * each child as it is attached to the window. Each click goes first to a SelectableViewHolder,
 * then to the ItemClickListener with the adapter position. Checked positions are kept in a
 * SparseBooleanArray along with a running count. In CHOICE_MODE_MULTIPLE_MODAL, checking the first
 * item starts an ActionMode through modeWrapper, each check change is reported to the caller's
 * callback, and unchecking the last item finishes the mode. When the mode is destroyed, the
 * selection is cleared and the adapter is told to redraw. Changing the choice mode also clears all
 * choices.
 */
package com.zenrotro.smartrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import app.multichoice.MultiChoiceModeCallback;
import app.multichoice.MultiChoiceModeController;

/** RecyclerView with ListView-style item clicks and a multi-choice (modal) selection mode. */
public class SmartRecycleView extends RecyclerView implements MultiChoiceModeController {

    public interface ItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position);
        void onItemLongClick(RecyclerView parent, View view, int position);
    }

    /**
     * Uses AbsListView's choice mode constants; with CHOICE_MODE_NONE no item can be checked.
     */
    private int choiceMode = AbsListView.CHOICE_MODE_NONE;
    /**
     * Keyed by adapter position; unchecked positions may remain as false entries.
     */
    private final SparseBooleanArray checkStates = new SparseBooleanArray();
    /**
     * Counts the true entries in checkStates; setItemChecked changes it only when an item's state
     * actually flips.
     */
    private int checkedItemCount;
    private ItemClickListener itemClickListener;
    private MultiChoiceModeCallback multiChoiceListener;
    /**
     * Non-null only between startActionMode and onDestroyActionMode.
     */
    private ActionMode actionMode;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A disabled view ignores taps entirely, so neither the holder nor the listener sees
            // them.
            if (!isEnabled())
                return;
            ViewHolder holder = getChildViewHolder(v);
            // The holder reacts before the listener is called.
            if (holder instanceof SelectableViewHolder)
                ((SelectableViewHolder) holder).onItemClick(v);
            // NO_POSITION shows up when the item was removed but its view is still on screen; the
            // listener is skipped then.
            int position = holder.getAdapterPosition();
            if (itemClickListener != null && position != NO_POSITION)
                itemClickListener.onItemClick(SmartRecycleView.this, v, position);
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false lets a disabled view's long press fall through as unhandled.
            if (!isEnabled())
                return false;
            ViewHolder holder = getChildViewHolder(v);
            if (holder instanceof SelectableViewHolder)
                ((SelectableViewHolder) holder).onItemLongClick(v);
            int position = holder.getAdapterPosition();
            if (itemClickListener != null && position != NO_POSITION)
                itemClickListener.onItemLongClick(SmartRecycleView.this, v, position);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    // Passes the action mode events on and drops the selection when the mode ends.
    private final MultiChoiceModeCallback modeWrapper = new MultiChoiceModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // These forwards assume multiChoiceListener is set; setItemChecked never starts a mode
            // without it.
            return multiChoiceListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return multiChoiceListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return multiChoiceListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The caller sees the end first; after that the mode is forgotten and every check is
            // cleared.
            multiChoiceListener.onDestroyActionMode(mode);
            actionMode = null;
            clearChoices();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            multiChoiceListener.onItemCheckedStateChanged(mode, position, id, checked);
        }
    };

    public SmartRecycleView(Context context) {
        super(context);
        init();
    }

    public SmartRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Listeners are set when a child attaches and removed when it detaches, so recycled views
        // never keep a stale listener.
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(longClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }
        });
    }

    public void addScrollListener(OnScrollListener listener) {
        addOnScrollListener(listener);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setMultiChoiceModeListener(MultiChoiceModeCallback listener) {
        multiChoiceListener = listener;
    }

    public void setChoiceMode(int mode) {
        choiceMode = mode;
        // Switching mode drops all existing checks, even when the mode stays the same.
        clearChoices();
    }

    @Override
    public int getChoiceMode() {
        return choiceMode;
    }

    @Override
    public int getCheckedItemCount() {
        return checkedItemCount;
    }

    public SparseBooleanArray getCheckedItemPositions() {
        // This is the live array, so changes the caller makes to it affect the view's state.
        return checkStates;
    }

    @Override
    public boolean isItemChecked(int position) {
        return checkStates.get(position, false);
    }

    // A tap during selection: flips the item's checked state.
    @Override
    public void setItemSelected(int position, boolean scroll) {
        // For example, a checked item becomes unchecked; if it was the last one, the action mode
        // ends.
        setItemChecked(position, !isItemChecked(position), scroll);
    }

    // In modal mode the first checked item starts the action mode and the last unchecked one ends it.
    @Override
    public void setItemChecked(int position, boolean value, boolean scroll) {
        if (choiceMode == AbsListView.CHOICE_MODE_NONE)
            return;
        // Only the first check in modal mode starts the mode; if no callback is set, the check is
        // skipped altogether.
        if (value && choiceMode == AbsListView.CHOICE_MODE_MULTIPLE_MODAL && actionMode == null) {
            if (multiChoiceListener == null)
                return;
            actionMode = startActionMode(modeWrapper);
        }
        boolean old = isItemChecked(position);
        checkStates.put(position, value);
        // Checking 3, then 5, then 3 again leaves the count at 2, because the second check of 3
        // changes nothing.
        if (old != value)
            checkedItemCount += value ? 1 : -1;
        if (scroll)
            scrollToPosition(position);
        if (actionMode != null) {
            // Without an adapter, the position stands in as the id.
            long id = getAdapter() != null ? getAdapter().getItemId(position) : position;
            modeWrapper.onItemCheckedStateChanged(actionMode, position, id, value);
            // Finishing triggers onDestroyActionMode, which then clears every choice.
            if (checkedItemCount == 0)
                actionMode.finish();
        }
    }

    private void clearChoices() {
        checkStates.clear();
        checkedItemCount = 0;
        // Redrawing lets rows show their checked state as cleared.
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }
}
