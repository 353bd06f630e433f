/*
 * Keeps two lists: sourceItems, the full set given by setSourceItems, and the adapter's own
 * contents, which are what the grid shows. The filter and clearFilter both rebuild the contents
 * from sourceItems, so setSourceItems alone does not change the grid. Each row shows the item's
 * name and asks ImageLoader for the icon of its key on this adapter's two-thread executor, which
 * shutdown stops.
 */
package images;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.securetask.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings.ApnConfig;

/** Grid adapter of apps (icon and label) with a filter on the label. */
public class AppImageAdapter extends ArrayAdapter<ApnConfig> {

    private final ImageLoader imageLoader;
    /**
     * Shared by all icon loads of this adapter; once it is shut down, ImageLoader starts no new
     * loads.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private List<ApnConfig> sourceItems = new ArrayList<>();
    /**
     * True only after a published filter with a non-empty query; clearFilter resets it.
     */
    private boolean filtered;
    private Filter filter;

    public AppImageAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.app_image_item);
        this.imageLoader = imageLoader;
    }

    public void setSourceItems(List<ApnConfig> items) {
        sourceItems = new ArrayList<>(items);
    }

    public boolean hasActiveFilter() {
        return filtered;
    }

    public void clearFilter() {
        filtered = false;
        // Notification is paused so clear and addAll do not each refresh the grid; the single
        // notifyDataSetChanged afterwards refreshes it once.
        setNotifyOnChange(false);
        clear();
        addAll(sourceItems);
        notifyDataSetChanged();
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.app_image_item, parent, false);
        ApnConfig app = getItem(position);
        ((TextView) view.findViewById(R.id.appName)).setText(app.getName());
        // The key serves as the package name; the loader tags the view with it, so a recycled row
        // does not receive an icon meant for its earlier item.
        imageLoader.load((ImageView) view.findViewById(R.id.appIcon), app.getKey(), getContext().getPackageManager(), executor);
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs off the main thread and reads sourceItems. A null or empty query
                    // becomes "", which every name contains, so all items match; matching ignores
                    // case, so "MA" matches a name "Gmail".
                    String query = constraint == null ? "" : constraint.toString().toLowerCase();
                    List<ApnConfig> matches = new ArrayList<>();
                    for (ApnConfig app : sourceItems) {
                        if (app.getName().toLowerCase().contains(query)) {
                            matches.add(app);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filtered = constraint != null && constraint.length() > 0;
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<ApnConfig>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
