/*
 * Shows a searchable list of settings in a dialog and reports the chosen entry to the hosting
 * activity. The fragment is retained, so its adapter and loaded entries outlive activity
 * recreation, while the dialog itself is built in onStart and thrown away in onStop. A loader
 * fills the adapter with setting entries, and each change of the search text refilters that
 * adapter and is kept in query, which is saved to the instance state and put back into the search
 * view when the dialog is rebuilt. Choosing an item or pressing cancel dismisses the dialog and
 * removes the fragment.
 */
package app.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.zenrotro.securetask.R;

import app.settings.SettingEntry;

import java.util.List;

import app.loaders.SettingsListLoader;

public class SearchDialogFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        LoaderManager.LoaderCallbacks<List<SettingEntry>> {

    public interface ItemChosenListener {
        void onItemChosen(SettingEntry setting);
    }

    public final static String TAG = "app.search.SearchDialogFragment";

    private SearchView searchView;
    private SearchAdapter adapter;
    private String query;
    private AlertDialog dialog;

    /**
     * Builds a fresh dialog each time it is called; the adapter is reused, so rows already loaded
     * show up at once.
     */
    private AlertDialog createDialog(Context context)
    {
        final LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.search_setting_dialog, null, false);

        searchView = promptsView.findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        // Puts the text typed before a rebuild or a restore back into the field without submitting
        // it.
        if (query != null) {
            searchView.setQuery(query, false);
        }

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        ListView list = promptsView.findViewById(R.id.listItems);

        // then we can dismiss the keyboard
        searchView.clearFocus();

        // Filter List View using this type
        list.setTextFilterEnabled(true);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // context must be activity
                ItemChosenListener listener;
                // If the activity does not implement the listener, the click is ignored and the
                // dialog stays open.
                try {
                    listener = (ItemChosenListener) getActivity();
                }
                catch(ClassCastException e)
                {
                    return;
                }

                // The listener is notified before the dialog closes; removing the fragment
                // afterwards runs onStop, which finds the dialog no longer showing.
                listener.onItemChosen(adapter.getItem(position));
                dialog.dismiss();
                getFragmentManager().beginTransaction().remove(SearchDialogFragment.this).commit();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.secure_setting_dialog_title);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Here dialog is the callback parameter, not the field.
                dialog.dismiss();
                getFragmentManager().beginTransaction().remove(SearchDialogFragment.this).commit();
            }
        });

        // Back and outside taps cannot close it, so only the cancel button or an item click closes
        // the dialog, and both also remove the fragment.
        builder.setCancelable(false);

        builder.setView(promptsView);

        return builder.create();

    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Keeps this instance across activity recreation, so the adapter and loader data survive.
        setRetainInstance(true);

        if (savedState!=null) {
            // getString gives null when no query was saved.
            query = savedState.getString("query");
        }
        else {
            query = null;
        }

        // application context wrapped with the dialog theme
        ContextThemeWrapper wrap = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.MyCustomDialog);
        // Using the application context keeps the retained adapter from holding on to an activity
        // that may be destroyed.
        adapter = new SearchAdapter(wrap, android.R.layout.simple_list_item_1);
        // Loader id 0 is the only loader; the results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Hides the keyboard; filtering already happened as the text changed, and returning true
        // marks the submit as handled.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Empty text clears the stored query so nothing is saved, and passes a null constraint to
        // the filter.
        if (TextUtils.isEmpty(s)) {
            query = null;
            adapter.getFilter().filter(null);
        }
        else {
            query = s;
            adapter.getFilter().filter(s);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Nothing is stored when the field is empty.
        if (query != null)
            state.putString("query", query);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is recreated on every start because onStop sets the field to null.
        dialog = createDialog(getActivity());

        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The null check covers a stop with no dialog yet; the dialog is dismissed here and
        // rebuilt on the next start.
        if (dialog!=null && dialog.isShowing())
            dialog.dismiss();

        dialog=null;
    }

    @Override
    public Loader<List<SettingEntry>> onCreateLoader(int loaderId, Bundle bundle) {
        // The id and bundle are ignored, since only one loader is used.
        return new SettingsListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<SettingEntry>> loader, List<SettingEntry> settingList) {
        adapter.setItems(settingList);
    }

    @Override
    public void onLoaderReset(Loader<List<SettingEntry>> loader) {
        // Drops the old entries once their data is no longer valid.
        adapter.clear();
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the search view's default close behaviour.
        return false;
    }
}
