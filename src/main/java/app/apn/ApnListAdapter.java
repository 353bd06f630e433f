/*
 * Shows a list of APN settings in a RecyclerView with selectable rows. Each row view is inflated
 * here and filled by ApnViewHolder. When the list is replaced, DiffUtil uses ApnDiffCallback to
 * decide which rows changed: entries are matched by id, then their contents are compared with
 * equals.
 */
package app.apn;

import android.content.Context;
import android.telephony.data.ApnSetting;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;

import com.zenrotro.securetask.R;
import com.zenrotro.smartrecyclerview.SelectableAdapter;

import java.util.List;

public class ApnListAdapter extends SelectableAdapter<ApnSetting, ApnViewHolder> {

    @Override
    public ApnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with no parent, so layout params that depend on the parent are
        // not applied to the row root.
        View view = View.inflate(getContext(), R.layout.row_apn_list, null);
        return new ApnViewHolder(this, view);
    }

    public ApnListAdapter(Context context) {
        super(context);
    }

    @Override
    protected DiffUtil.Callback createDiffCallback(List<ApnSetting> oldList, List<ApnSetting> newList) {
        return new ApnDiffCallback(oldList, newList);
    }

    private class ApnDiffCallback extends SelectableAdapter<ApnSetting, ApnViewHolder>.DiffCallback {

        public ApnDiffCallback(List<ApnSetting> oldList, List<ApnSetting> newList) {
            super(oldList, newList);
        }

        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            // Two entries count as the same item when their ids match. An APN that keeps its id
            // but changes a field is then treated as an update, not as a remove plus an insert.
            return oldItems.get(oldPosition).getId() == newItems.get(newPosition).getId();
        }

        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            // This runs only for entries already matched by id. A false result makes DiffUtil
            // rebind that row.
            return oldItems.get(oldPosition).equals(newItems.get(newPosition));
        }
    }
}
