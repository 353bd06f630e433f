/*
 * Installs three packages with mixed-case labels, opens the picker activity and waits for its grid
 * to fill, then checks the search suggestions and the result set when a grid item is clicked.
 * install feeds the shadow package manager. suggestion types into the search view of the options
 * menu and reads back the first suggestion row. The grid is only used once it has entries, since
 * it fills in the background.
 */
package com.zenrotro.securetask.ui.main;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.SearchView;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.SelectAppImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The app picker the edit screens open: apps by label, a search that suggests them, the picked package as the result. */
@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {

    /**
     * The label comes from nonLocalizedLabel, so no resource lookup is needed; the default icon
     * gives the picker something to draw.
     */
    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Sets the query without submitting it and moves the main looper clock 300 ms ahead so delayed
     * work posted by the change runs. Returns the imageName column of the first suggestion, or
     * null when there is no cursor or it is empty.
     */
    private static String suggestion(Activity picker, String typed) {
        Menu menu = shadowOf(picker).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.search_menu).getActionView();
        search.setQuery(typed, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Cursor found = search.getSuggestionsAdapter().getCursor();
        if (found == null || !found.moveToFirst()) {
            return null;
        }
        return found.getString(found.getColumnIndex("imageName"));
    }

    @Test
    public void searchFindsAppsWhateverTheirCaseAndPickingReturnsThePackage() throws Exception {
        Host.acceptEula();
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "alpha");
        install("com.example.beta", "Beta");
        Activity picker = Robolectric.buildActivity(SelectAppImageActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        // The grid fills from work off the main thread, so the test polls up to 200 times at 10 ms
        // apart, about two seconds, idling between tries.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        // Lowercase al finds alpha and z finds Zeta, so matching ignores case.
        assertEquals("alpha", suggestion(picker, "al"));
        assertEquals("Zeta", suggestion(picker, "z"));

        // Sorted by label without regard to case the grid reads alpha, Beta, Zeta, so position 1
        // is the beta package; a case-sensitive sort would put Zeta there.
        grid.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("com.example.beta", shadowOf(picker).getResultIntent().getStringExtra("image_result"));
    }
}
