/*
 * Shows a grid of app entries loaded in the background and returns the key of the tapped entry to
 * the caller. The loader fills both the grid adapter and a name-sorted array, images, which the
 * search box uses. Typing schedules a delayed prefix lookup that feeds a suggestion cursor, while
 * submitting a query filters the grid. Picking a suggestion submits its name, so it ends in the
 * same grid filter. Until loading finishes, images is null and search input is ignored.
 */
package com.zenrotro.securetask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.zenrotro.securetask.R;

import app.settings.ApnConfig;
import app.loaders.AppListLoader;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import images.AppImageAdapter;
import images.RetainedState;

public class SelectAppImageActivity extends Activity implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<ApnConfig>>
{
    private AppImageAdapter imageAdapter;
    /**
     * Loaded entries as an array for prefix lookup; null until onLoadFinished runs, which the
     * search handlers check before acting.
     */
    private ApnConfig[] images;

    private SimpleCursorAdapter suggestionAdapter;
    private SearchView searchView;
    private Handler handler;
    /**
     * A single reused runnable, so reposting it replaces the pending lookup rather than queuing
     * another.
     */
    private SearchRunnable searchTask;
    private RetainedState retainedState;
    private ProgressBar progressBar;



    /**
     * Finds every entry whose name starts with query, ignoring case, and swaps the resulting
     * cursor into the suggestion adapter. The binary search finds the first candidate only if
     * images is ordered by name ignoring case. Example: with names Alpha, Beta, Bravo, Charlie and
     * query br, the search returns -3, which is insertion point 2; Bravo is then added and Charlie
     * stops the scan.
     */
    private void updateSuggestions(String query)
    {
        if(images == null)
            return;
        ApnConfig config = new ApnConfig();
        config.setName(query);
        // Cursor adapters need a column named _id; each row's id here is the entry's array index.
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "imageName"});
        int found = Arrays.binarySearch(images, config, new Comparator<ApnConfig>() {
            @Override
            public int compare(ApnConfig lhs, ApnConfig rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        // A negative result encodes -(insertionPoint) - 1; this turns it back into the first index
        // whose name sorts at or after the query.
        if(found < 0)
            found = -(found + 1);
        // In sorted order all names with the prefix sit together from that index, so the scan
        // stops at the first name without it.
        while(found < images.length && images[found].getName().toLowerCase().startsWith(query.toLowerCase()))
        {
            cursor.addRow(new Object[]{found, images[found].getName()});
            found++;
        }
        // changeCursor also closes the previous suggestion cursor.
        suggestionAdapter.changeCursor(cursor);
    }

    /**
     * Carries the latest query text to updateSuggestions when the handler runs it on the main
     * thread.
     */
    private class SearchRunnable implements Runnable
    {
        private String query;

        public void setQuery(String query)
        {
            this.query = query;
        }

        @Override
        public void run() {
            updateSuggestions(query);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ApnConfig>> loader, List<ApnConfig> data) {
        progressBar.setVisibility(View.GONE);
        // Cached as an array for the binary search in updateSuggestions; from here on, search
        // input is acted on.
        images = data.toArray(new ApnConfig[data.size()]);
        imageAdapter.setSourceItems(data);
        imageAdapter.addAll(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_image_activity);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        GridView gridview = findViewById(R.id.gridview);
        progressBar = findViewById(R.id.waitView);

        // RetainedState comes from the fragment manager, so its image loader is shared with the
        // adapter here and released in onPause when the activity finishes.
        retainedState = RetainedState.get(getFragmentManager());

        imageAdapter = new AppImageAdapter(this, retainedState.imageLoader);
        gridview.setAdapter(imageAdapter);


        handler = new Handler();
        searchTask = new SearchRunnable();

        String[] fromCursor = {"imageName"};
        int[] toView = {android.R.id.text1};

        // Starts with no cursor; updateSuggestions supplies one per query, mapping imageName into
        // the single text row.
        suggestionAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, null, fromCursor, toView,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        gridview.setOnItemClickListener(this);

        // Loader id 0: onCreateLoader builds an AppListLoader and onLoadFinished receives its
        // list.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem menuSearch = menu.findItem(R.id.search_menu);
        searchView = (SearchView) menuSearch.getActionView();
        menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true; // Return true to expand action view
            }            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search view restores the full grid if a submitted query had filtered
                // it.
                if(imageAdapter.hasActiveFilter())
                    imageAdapter.clearFilter();
                return true; // Return true to collapse action view
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                if (images != null)
                {
                    // Each keystroke cancels the pending lookup and reschedules it, so only text
                    // left unchanged for 300 ms is searched. Returning false before loading leaves
                    // the event to SearchView's default handling.
                    handler.removeCallbacks(searchTask);
                    searchTask.setQuery(newText);
                    handler.postDelayed(searchTask, 300);
                }
                return images != null;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submission filters the grid itself, unlike typing, which only updates
                // suggestions.
                if (images != null)
                    imageAdapter.getFilter().filter(query);
                return images != null;
            }
        });

        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener()
        {
            @Override
            public boolean onSuggestionClick(int position)
            {
                // The row's name is submitted with setQuery(txt, true), which reaches
                // onQueryTextSubmit and filters the grid; focus then leaves the search field.
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                String txt = cursor.getString(cursor.getColumnIndex("imageName"));
                searchView.setQuery(txt, true);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position)
            {
                // Selecting a suggestion acts the same as clicking it.
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                String txt = cursor.getString(cursor.getColumnIndex("imageName"));
                searchView.setQuery(txt, true);
                searchView.clearFocus();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // A null item ends the picker as cancelled instead of returning an empty key.
        ApnConfig config = (ApnConfig)imageAdapter.getItem(position);
        if(config == null)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // The key goes back in the launching intent under image_result, with RESULT_OK.
        getIntent().putExtra("image_result", config.getKey());
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow counts as cancelling the choice.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The shared image loader and the adapter are shut down only when the activity is really
        // finishing, so a configuration change keeps them.
        if(isFinishing())
        {
            retainedState.imageLoader.release();
            imageAdapter.shutdown();
        }
    }

    @Override
    public Loader<List<ApnConfig>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<List<ApnConfig>> loader) {
        // The loader's data is going away, so the grid is emptied.
        imageAdapter.clear();
    }
}
