/*
 * Lists the APN settings produced by ApnListLoader in a SmartRecycleView and opens ApnEditActivity
 * either empty, from the floating button, or with the tapped setting, from an item click. A modal
 * multi-choice action mode lets the user pick several settings and delete them: the checked
 * settings go to an ApnDeleteFragment added without a container, and onApnsRemoved removes that
 * fragment and re-enables the list. The actionModeActive flag is shared by the action mode
 * callbacks, the item click handler and the drag callback; while it is set, taps don't open the
 * editor, scrolling and long-press drag are off, and the button stays hidden. Loader 0 fills the
 * adapter and clears it on reset.
 */
package com.zenrotro.securetask.ui.apn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.telephony.data.ApnSetting;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.touch.DragDropCallback;
import app.touch.ItemTouchListener;
import app.multichoice.MultiChoiceModeCallback;
import app.fire.model.FabScrollListener;
import app.apn.ApnListAdapter;
import app.loaders.ApnListLoader;

import com.zenrotro.securetask.R;
import com.zenrotro.smartrecyclerview.SmartRecycleView;

import java.util.ArrayList;
import java.util.List;

public class ApnListActivity extends Activity implements
        LoaderManager.LoaderCallbacks<List<ApnSetting>>,
        View.OnClickListener,
        ApnDeleteFragment.DeleteListener,
        SmartRecycleView.ItemClickListener {

    private SmartRecycleView listView;
    private TouchHelperCallback touchCallback;
    private CustomLayoutManager layoutManager;
    private ApnListAdapter adapter;
    private FabScrollListener fabScrollHelper;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is true exactly while
     * items are being selected.
     */
    private boolean actionModeActive = false;

    /**
     * Selection mode switches off scrolling and drag and hides the button on entry, then restores
     * all three on exit.
     */
    private MultiChoiceModeCallback multiChoiceListener = new MultiChoiceModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.delete_apnsetting, menu);
            layoutManager.setScrollingEnabled(false);
            touchCallback.setLongPressDragEnabled(false);
            fabScrollHelper.hide();
            actionModeActive = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete_device:
                    // The list stays disabled until onApnsRemoved runs, so no new selection or tap
                    // can start while the delete is pending.
                    listView.setEnabled(false);

                    ArrayList<ApnSetting> selectedApns = new ArrayList<>();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();

                    // The array can hold entries whose value is false, which is why each value is
                    // checked. Example: keys {1, 3} with values {true, false} collect only the
                    // setting at position 1.
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            selectedApns.add(adapter.getItem(checked.keyAt(i)));
                        }
                    }

                    ApnDeleteFragment deleteApnFragment = ApnDeleteFragment.newInstance(selectedApns);
                    getFragmentManager()
                            .beginTransaction()
                            .add(deleteApnFragment, ApnDeleteFragment.TAG)
                            .commit();
                    // Finishing the mode runs onDestroyActionMode, which brings back scrolling,
                    // drag and the button.
                    mode.finish();
                    return true;
            }
            // Any other action item is left unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionModeActive = false;
            layoutManager.setScrollingEnabled(true);
            fabScrollHelper.show();
            touchCallback.setLongPressDragEnabled(true);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_apnsetting_list);

        ActionBar actionBar = getActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.listView);

        ImageView fab = findViewById(R.id.fab_add_device);
        fab.setClipToOutline(true);
        fabScrollHelper = new FabScrollListener(fab, this);
        listView.addScrollListener(fabScrollHelper);
        fab.setOnClickListener(this);

        adapter = new ApnListAdapter(this);
        // The adapter is the touch listener that the drag callback reports to, and the callback is
        // kept so that long-press drag can be toggled from the action mode.
        touchCallback = new TouchHelperCallback(adapter, 0, 0);
        ItemTouchHelper helper = new ItemTouchHelper(touchCallback);
        helper.attachToRecyclerView(listView);

        layoutManager = new CustomLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setItemClickListener(this);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        // Loader id 0 with no arguments; its results come back through the loader callbacks below.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onApnsRemoved() {
        listView.setEnabled(true);

        // The fragment may already be gone, so it is removed only when found by its tag.
        ApnDeleteFragment fragment = (ApnDeleteFragment) getFragmentManager().
                findFragmentByTag(ApnDeleteFragment.TAG);

        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    @Override
    public Loader<List<ApnSetting>> onCreateLoader(int id, Bundle args) {
        return new ApnListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<ApnSetting>> loader, List<ApnSetting> data) {
        adapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ApnSetting>> loader) {
        adapter.clearItems();
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, ApnEditActivity.class));
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // While selecting, a tap only changes selection and does not open the editor.
        if (!actionModeActive) {
            ApnSetting setting = adapter.getItem(position);
            // The setting travels as the "edit_device" parcelable extra, which ApnEditActivity
            // reads to prefill the form and to save it as an edit rather than a new entry.
            startActivity(new Intent(this, ApnEditActivity.class)
                    .putExtra("edit_device", setting));
        }
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {

    }

    /**
     * As an inner class it reads actionModeActive and uses fabScrollHelper of the enclosing
     * activity.
     */
    private class TouchHelperCallback extends DragDropCallback {

        public TouchHelperCallback(ItemTouchListener touchListener, int dragDirs, int swipeDirs) {
            super(touchListener, dragDirs, swipeDirs);
        }

        /**
         * Outside multi-choice mode the button is hidden here and shown in clearView; while
         * selecting, the action mode callbacks own its visibility.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            if (!actionModeActive)
                fabScrollHelper.hide();
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // Checked again so that a drag ending during selection does not bring the button back
            // while the action mode keeps it hidden.
            if (!actionModeActive)
                fabScrollHelper.show();
        }
    }
}
