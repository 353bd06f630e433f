/*
 * Backs a list view with two lists: the full item set, and the filtered subset that the view
 * actually reads. setItems replaces both lists and shows everything. A FilterBase subclass runs
 * the filter and then swaps in the subset. Rows are inflated from one layout whose root must be a
 * TextView, and each row shows the item's toString().
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** List adapter over a set of items that a FilterBase narrows to those it matches. */
public abstract class FilterableAdapter<T> extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final int resource;
    /**
     * The full set that filtering reads from; only setItems replaces it.
     */
    private List<T> items = new ArrayList<>();
    /**
     * The visible subset; getCount, getItem and getView all index into this list, not into items.
     */
    private List<T> shown = new ArrayList<>();

    /**
     * Keeps the items whose matches() is true; a null or empty constraint keeps all.
     */
    protected abstract class FilterBase extends Filter {

        protected abstract boolean matches(T original, CharSequence constraint);

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<T> result = new ArrayList<>();
            // Filter runs this method on a worker thread, so it iterates over a snapshot rather
            // than the live list.
            for (T item : new ArrayList<>(items)) {
                if (constraint == null || constraint.length() == 0 || matches(item, constraint)) {
                    result.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread, so the view only ever sees the swap happen
            // there.
            shown = (List<T>) results.values;
            notifyDataSetChanged();
        }
    }

    public FilterableAdapter(Context context, int textViewResourceId) {
        inflater = LayoutInflater.from(context);
        resource = textViewResourceId;
    }

    public void setItems(List<T> list) {
        // The caller's list is copied so later changes to it do not reach the adapter; null
        // becomes an empty list, which is how clear() works.
        items = list != null ? new ArrayList<>(list) : new ArrayList<T>();
        shown = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void clear() {
        setItems(null);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position in the filtered list, so an id changes whenever the filter
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; the cast fails unless the layout's root is a TextView.
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(resource, parent, false));
        view.setText(getItem(position).toString());
        return view;
    }
}
