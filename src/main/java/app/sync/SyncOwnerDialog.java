/*
 * A retained fragment that shows its own AlertDialog of sync adapter authorities for one account
 * type. onCreate builds the adapter and starts OwnerLoadTask. The task resolves each matching
 * provider in the background, sorts the results by label and publishes them one by one, so rows
 * are added on the UI thread. The dialog is rebuilt in onStart and dismissed in onStop, while the
 * retained fragment keeps the adapter and the list. Picking a row sends its authority to the
 * activity; an empty result shows a toast, and either way the fragment then removes itself.
 */
package app.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a sync adapter authority for the given account type.
 * The sync adapters are loaded in a background task.
 */
public class SyncOwnerDialog extends Fragment implements DialogInterface.OnClickListener {

    public static final String TAG = "app.sync.SyncOwnerDialog";

    /**
     * Outlives each dialog: every dialog built in onStart binds this same adapter, so rows already
     * loaded reappear.
     */
    private RowAdapter adapter;
    /**
     * Rows are published in this list's sorted order, so a row's position is also its index here.
     */
    private List<SyncOwner> syncOwners;
    /**
     * Null between onStop and the next onStart.
     */
    private AlertDialog dialog;

    /**
     * The host activity must implement this; if it does not, a row click does nothing.
     */
    public interface OwnerSelectedListener {
        void onOwnerSelected(String owner);
    }

    /**
     * Each row is a map, with the SyncOwner stored under infoKey and the label under textKey.
     */
    private class RowAdapter extends BaseAdapter {
        private Context context;

        //  we store a list of maps, one for each row
        private ArrayList<Map<String, Object>> rows;
        private String infoKey;
        private String textKey;

        private LayoutInflater inflater;
        private PackageManager packageManager;

        private int layoutRes;
        private int imageViewId;
        private int labelViewId;

        public RowAdapter(Context context, int rowLayoutId, String infoKey, String textKey, int imageViewId, int labelViewId) {
            super();
            this.layoutRes = rowLayoutId;
            this.imageViewId = imageViewId;
            this.labelViewId = labelViewId;
            this.context = context;
            this.rows = new ArrayList<>();
            this.infoKey = infoKey;
            this.textKey = textKey;
            this.packageManager = context.getPackageManager();
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addRow(Map<String, Object> row) {
            rows.add(row);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        /**
         * A row's id is simply its position.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            // A new row view stores its holder in the tag; a recycled view reuses that holder and
            // skips the lookups.
            if (convertView == null) {
                holder = new RowHolder();
                convertView = inflater.inflate(layoutRes, parent, false);
                holder.iconView = convertView.findViewById(imageViewId);
                holder.labelView = convertView.findViewById(labelViewId);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder)convertView.getTag();
            }

            SyncOwner syncOwner = (SyncOwner)rows.get(position).get(infoKey);
            // If the package is gone, the row shows no icon rather than the reused view's.
            try {
                holder.iconView.setImageDrawable(packageManager.getApplicationIcon(syncOwner.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                holder.iconView.setImageDrawable(null);
            }
            holder.labelView.setText((String)rows.get(position).get(textKey));
            return convertView;
        }

        private class RowHolder {
            ImageView iconView;
            TextView labelView;
        }
    }

    /**
     * The keys "info" and "text" must match those passed to RowAdapter in onCreate.
     */
    private Map<String, Object> createRow(SyncOwner info, CharSequence text) {
        Map<String, Object> item = new HashMap<>();
        item.put("info", info);
        item.put("text", text);
        return item;
    }

    private AlertDialog createDialog(Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.select_sync_owner);
        // The removal allows state loss, so it also works after the activity state has been saved.
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction().remove(SyncOwnerDialog.this).commitAllowingStateLoss();
            }
        });
        b.setCancelable(false);
        // Row clicks reach onClick with the row position as which.
        b.setAdapter(adapter, this);
        return b.create();
    }

    private static class SyncOwner {
        String authority;
        CharSequence label;
        String packageName;
    }

    /**
     * Takes the account type, publishes one SyncOwner per step, and returns whether any owner was
     * found.
     */
    private class OwnerLoadTask extends AsyncTask<String, SyncOwner, Boolean> {

        private Context context;

        public OwnerLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... account) {
            SyncAdapterType[] adapterTypes = ContentResolver.getSyncAdapterTypes();

            PackageManager pm = context.getPackageManager();

            for (SyncAdapterType sa : adapterTypes) {
                // Only adapters whose account type exactly equals the requested one are kept.
                if (sa.accountType.equals(account[0])) {
                    try {
                        int flags = 0;
                        // A null result here makes loadLabel throw, and the catch below then skips
                        // that authority.
                        ProviderInfo pi = pm.resolveContentProvider(sa.authority, flags);
                        SyncOwner si = new SyncOwner();
                        si.authority = sa.authority;
                        si.label = pi.loadLabel(pm);
                        si.packageName = pi.packageName;
                        syncOwners.add(si);
                    } catch (Exception e) {
                        // authorities whose provider cannot be loaded are skipped
                    }
                }
            }

            if (syncOwners.size() == 0) {
                return false;
            }

            // sort by label
            Collections.sort(syncOwners, new Comparator<SyncOwner>() {
                public int compare(SyncOwner obj1, SyncOwner obj2) {
                    // Case-insensitive, so for example "calendar" sorts before "Contacts".
                    return obj1.label.toString().compareToIgnoreCase(obj2.label.toString());
                }
            });

            // Published only after sorting, so row positions line up with syncOwners for onClick.
            for (SyncOwner si : syncOwners) {
                publishProgress(si);
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(SyncOwner... progress) {
            SyncOwner si = progress[0];

            adapter.addRow(createRow(si, si.label));
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            // The autoboxed false returned above is the Boolean.FALSE instance, so this reference
            // check matches.
            if (flag == Boolean.FALSE) {
                // none available
                Toast.makeText(getActivity(), R.string.no_sync_owner, Toast.LENGTH_LONG).show();
                // Between onStop and onStart there is no dialog, and the activity state is saved.
                if (dialog != null)
                    dialog.dismiss();
                FragmentManager fm = getFragmentManager();
                // State loss is allowed because this may run after the activity state was saved.
                fm.beginTransaction().remove(SyncOwnerDialog.this).commitAllowingStateLoss();
            }
        }
    }

    public static SyncOwnerDialog newInstance(String account) {
        SyncOwnerDialog fragment = new SyncOwnerDialog();

        Bundle args = new Bundle();
        // Kept in the arguments so the account type survives fragment recreation; onCreate reads
        // it back.
        args.putString("account_type", account);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OwnerSelectedListener listener = null;
        try {
            listener = (OwnerSelectedListener)getActivity();
        } catch (ClassCastException e) {
            return;
        }
        // which is the clicked row position and indexes syncOwners directly.
        String ownerSelected = syncOwners.get(which).authority;
        listener.onOwnerSelected(ownerSelected);
        dialog.dismiss();
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().remove(this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the task starts, because the task adds to it.
        syncOwners = new ArrayList<>();
        // Retaining the fragment keeps it and its running task across activity recreation, so
        // onCreate and the load run only once.
        setRetainInstance(true);

        // Application context with the dialog theme, because the adapter outlives any single
        // activity.
        Context context = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.MyCustomDialog);
        adapter = new RowAdapter(context, R.layout.app_row_layout, "info", "text", R.id.app_rowimage, R.id.app_rowlabel);

        OwnerLoadTask task = new OwnerLoadTask(getActivity().getApplicationContext());

        String account = getArguments().getString("account_type");
        task.execute(new String[]{account});
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is built on the activity, themed, and rebuilt on each start.
        Context context = new ContextThemeWrapper(getActivity(), R.style.MyCustomDialog);
        dialog = createDialog(context);
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed before the activity stops, then cleared so onPostExecute sees that no dialog
        // is showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
