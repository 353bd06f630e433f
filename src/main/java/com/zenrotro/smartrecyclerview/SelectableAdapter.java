/*
 * Holds the list of items behind a RecyclerView and adds diff-based replacement, swipe and drag
 * editing, text filtering and access to the host's multi-choice state. setItems and clearItems
 * change the list under lock and reset the unfiltered backup. The next filter run copies the
 * current items into originalItems, builds its result from that backup and swaps the result in as
 * items. Dismissing a row removes it from both lists. Binding goes to each SelectableViewHolder,
 * which reads checked state through getChoiceRecyclerView, set only while attached.
 */
package com.zenrotro.smartrecyclerview;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.multichoice.MultiChoiceModeController;
import app.touch.ItemTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The RecyclerView this is attached to must implement MultiChoiceModeController, since
 * onAttachedToRecyclerView casts it and would otherwise throw ClassCastException.
 */
public abstract class SelectableAdapter<T, VH extends SelectableViewHolder>
        extends RecyclerView.Adapter<VH> implements ItemTouchListener, Filterable {

    protected List<T> items;
    protected final Object lock = new Object();

    private MultiChoiceModeController choiceRecyclerView;
    private Context context;

    public SelectableAdapter(Context context) {
        super();
        this.context = context;
        items = new ArrayList<>();
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public void clearItems() {
        // Counted before clearing so the removal notice covers the rows that existed; after
        // clear() it would be zero.
        final int count = getItemCount();
        synchronized (lock) {
            items.clear();
            originalItems = null;
        }
        notifyItemRangeRemoved(0, count);
    }

    public void setItems(final List<T> newItems) {
        // The diff is computed before the list changes, because the callback is handed this.items
        // itself and would see the new contents once it is cleared and refilled.
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(createDiffCallback(this.items, newItems));
        synchronized (lock) {
            items.clear();
            items.addAll(newItems);
            // The next filter backs up the new items.
            originalItems = null;
        }
        diffResult.dispatchUpdatesTo(this);
    }

    protected abstract DiffUtil.Callback createDiffCallback(List<T> oldItems, List<T> newItems);

    //------------- item touch callbacks -----------------------------//

    @Override
    public void onItemDismissed(int position) {
        // remove(Object) on the backup drops the first element equal to the removed item.
        T removed = items.remove(position);
        // Also gone from the unfiltered backup, so a later filter does not bring it back.
        if (originalItems != null)
            originalItems.remove(removed);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Moves by adjacent swaps so every item in between shifts one step, which matches what
        // notifyItemMoved describes; moving 1 to 3 in [A,B,C,D] gives [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    //------------------------- RecyclerView.Adapter methods ------------------------------//

    @Override
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        holder.bindView(position);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it belongs to the slot and not to the item in it.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        choiceRecyclerView = (MultiChoiceModeController) recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared on detach so view holders see null and skip all choice handling.
        choiceRecyclerView = null;
    }

    public MultiChoiceModeController getChoiceRecyclerView() {
        return choiceRecyclerView;
    }

    public Context getContext() {
        return context;
    }

    //-------------------------- Filter ------------------------------------------------//

    protected ItemFilter filter;
    /**
     * Null means no backup exists yet; the next performFiltering builds it from the current items.
     */
    protected ArrayList<T> originalItems;

    /**
     * Supplies both list sizes; subclasses still decide which items and contents count as the
     * same.
     */
    public abstract class DiffCallback extends DiffUtil.Callback {

        protected final List<T> oldItems, newItems;

        public DiffCallback(List<T> oldItems, List<T> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }


        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }
    }

    @Override
    public Filter getFilter() {
        // Created on first request, and the same instance is returned afterwards.
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    protected class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // back up the unfiltered items on first use after they were set
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }
            // A null or empty constraint restores the whole backup, as a fresh copy.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<T> temp = null;
                synchronized (lock) {
                    // make a copy again to not affect the backup list
                    temp = new ArrayList<T>(originalItems);
                }
                results.values = temp;
                results.count = temp.size();
            } else {
                String filterString = constraint.toString().toLowerCase();

                // make a copy to not affect the backup list
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }

                int count = list.size();
                List<T> result = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    T t = list.get(i);
                    // An item matches if its lowercased toString starts with the lowercased
                    // constraint, or if any space-separated word does; "ap" matches "Green Apple"
                    // through "apple", but "ple" does not.
                    String tToString = t.toString().toLowerCase();
                    if (tToString.startsWith(filterString)) {
                        result.add(t);
                    } else {
                        final String[] words = tToString.split(" ");
                        for (final String word : words) {
                            if (word.startsWith(filterString)) {
                                result.add(t);
                                break;
                            }
                        }
                    }
                }

                results.values = result;
                results.count = result.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and this method on the UI thread;
            // the result list replaces items outright and becomes the list that later edits
            // change.
            items = (List<T>) results.values;
            notifyDataSetChanged();
        }

    }

}
