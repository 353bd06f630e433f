/*
 * Drives edit screens whose saved bundle takes effect as soon as it is fired, then checks the
 * result on the platform side: a Settings value, device policy state, the stubbed network
 * statistics or the variables the result carries. Each test opens or fills a screen, turns it into
 * a bundle with the saved helpers, fires that bundle through Host and reads back what changed.
 * refused covers the inputs a screen must not save. A before-step gives every test a prepared
 * device and an accepted agreement, and keeps the admin component for the policy getters that need
 * one. Dialog-driven screens are worked by clicking their buttons and idling between steps, so
 * each step sees the previous one finished.
 */
package com.zenrotro.securetask.ui.edit2;

import static com.zenrotro.securetask.Host.*;
import static com.zenrotro.securetask.ui.edit2.EditSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ListView;
import android.widget.SearchView;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.FireNetworkUsage;
import com.zenrotro.securetask.ui.FirePermissionPolicy;
import com.zenrotro.securetask.ui.FireRwSettingsActivity;
import com.zenrotro.securetask.ui.FireScreenLockActivity;
import com.zenrotro.securetask.ui.FireSetTimeActivity;
import com.zenrotro.securetask.ui.FireStatusBarActivity;
import com.zenrotro.securetask.ui.FireSystemUpdate;
import com.zenrotro.securetask.ui.FireUserRestrictionsActivity;
import com.zenrotro.securetask.ui.FireWifiActivity;
import com.zenrotro.securetask.ui.FireWorkProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

import stubs.StubDevicePolicyManager;
import stubs.StubNetworkStatsManager;

/** Edit screens whose action FireReceiver carries out at once, answering in the broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SettingActionsTest {
    /**
     * Admin component returned by Host.prepareDevice, passed to the DevicePolicyManager getters
     * that take an admin argument.
     */
    private ComponentName admin;

    /**
     * Runs before each test, so every screen opens on a device that is already prepared and has
     * the agreement accepted.
     */
    @Before
    public void setUp() {
        admin = Host.prepareDevice();
        Host.acceptEula();
    }

    /**
     * Presses one of the latest AlertDialog's buttons, given as an AlertDialog.BUTTON_ constant,
     * then idles so the work the click posts is done before the caller checks anything.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void settingPickedInSearchIsWrittenThenRead() throws Exception {
        // Both write permissions are granted up front so the write of a global setting below is
        // not stopped for want of permission.
        grant(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_SECURE_SETTINGS);
        FireRwSettingsActivity screen = open(FireRwSettingsActivity.class);
        // Spinner position 1 makes the screen write the value; position 0, used for the read
        // bundle further down, reads it.
        Host.setView(screen, R.id.spinnerAction, "1");
        screen.findViewById(R.id.buttonSearch).performClick();
        Host.idle();
        // The search dialog's list fills in the background, so the test waits for at least three
        // entries before filtering them.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
        until(() -> list.getAdapter().getCount() >= 3);
        ((SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.search)).setQuery("immersive", false);
        // Typing immersive into the dialog's search leaves a single matching setting, which the
        // next click picks.
        until(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Host.idle();
        // Picking fills the setting field with the scope word and the setting name separated by a
        // space.
        assertEquals("global policy_control", ((EditText) screen.findViewById(R.id.editTextSetting)).getText().toString());
        ok(Host.fire(saved(screen, R.id.editTextValue, "immersive.full=*")));
        // The value lands in the real Settings.Global table under the bare name, without the scope
        // word.
        assertEquals("immersive.full=*", Settings.Global.getString(Host.app().getContentResolver(), "policy_control"));

        // The read bundle is built straight from field values: spinner 0, the same setting, and a
        // variable name without a percent sign; the result names that variable with a leading
        // percent, as %mode.
        Bundle read = saved(FireRwSettingsActivity.class, R.id.spinnerAction, 0,
                R.id.editTextSetting, "global policy_control", R.id.editTextVar, "mode");
        assertEquals("immersive.full=*", ok(Host.fire(read)).variable("%mode"));
        // reopened, the read action keeps its output variable
        assertEquals("mode", saved(edit(FireRwSettingsActivity.class, read).get()).getString(EXTRA_PREFIX + "VAR_NAME"));
        // A scope word the screen does not know, here local, is refused on save.
        refused(open(FireRwSettingsActivity.class), R.id.editTextSetting, "local policy_control");
    }

    @Test
    public void networkUsageOfTheTimeSpanIsReturned() {
        grant(Manifest.permission.READ_PHONE_STATE);
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // The usage-stats app op is allowed for this package's own uid, so together with
        // READ_PHONE_STATE the usage query is permitted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Host.app().getApplicationInfo().uid, Host.PKG, AppOpsManager.MODE_ALLOWED);
        // The stub answers wifi device queries with 2048 received and 512 sent, the figures the
        // two variables must carry.
        StubNetworkStatsManager.setDeviceUsage(ConnectivityManager.TYPE_WIFI, 2048, 512);
        // Start and stop are typed in seconds; the query receives them times 1000, so 1000 and
        // 2000 become 1000000 and 2000000 milliseconds.
        Bundle bundle = saved(FireNetworkUsage.class, R.id.spinnerType, 4,
                R.id.editTextStart, "1000", R.id.editTextStop, "2000");
        Host.Result result = ok(Host.fire(bundle));
        assertEquals("2048", result.variable("%strx"));
        assertEquals("512", result.variable("%sttx"));
        assertEquals(1000000L, StubNetworkStatsManager.getLastQuery().startTime);
        assertEquals(2000000L, StubNetworkStatsManager.getLastQuery().endTime);
        // a variable start time goes with a numeric end; an end before the start does not
        assertNotNull(save(open(FireNetworkUsage.class), R.id.editTextStart, "%start", R.id.editTextStop, "2000"));
        refused(open(FireNetworkUsage.class), R.id.editTextStart, "3000", R.id.editTextStop, "2000");
    }

    /**
     * Depth-first search of the view tree for the first view of the given type, the root first and
     * then each child in order; returns null when none matches. A view that is not a ViewGroup
     * ends the loop at once through the instanceof test in its condition.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void timePickedInTheDialogIsSet() {
        FireSetTimeActivity screen = open(FireSetTimeActivity.class);
        // Nothing has been picked yet, so the untouched screen must be refused.
        refused(screen);
        screen.findViewById(R.id.buttonTime).performClick();
        Host.idle();
        // The date and time pickers sit inside the dialog's decor view without ids the test can
        // use, so they are found by type.
        View pickers = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // DatePicker months count from zero just as GregorianCalendar's do, so the same 2 in both
        // places yields matching milliseconds in the final assertion.
        find(pickers, DatePicker.class).updateDate(2024, 2, 5);
        find(pickers, TimePicker.class).setCurrentHour(10);
        find(pickers, TimePicker.class).setCurrentMinute(30);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The time is applied through the stubbed DevicePolicyManager, whose recorded value is
        // compared with the picked date and time.
        ok(Host.fire(saved(screen, R.id.editTextTimeZone, "Europe/Paris")));
        assertEquals(new GregorianCalendar(2024, 2, 5, 10, 30).getTimeInMillis(), StubDevicePolicyManager.getTimeSet());
    }

    @Test
    public void restrictionPickedInTheDialogIsAddedAndReported() {
        FireUserRestrictionsActivity screen = open(FireUserRestrictionsActivity.class);
        refused(screen);
        screen.findViewById(R.id.buttonRestriction).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] names = Host.app().getResources().getStringArray(R.array.user_restrictions);
        // Looking the restriction up in the array keeps the click on the right entry however the
        // array is ordered.
        int camera = java.util.Arrays.asList(names).indexOf(UserManager.DISALLOW_CAMERA);
        // The click goes through the dialog's own list view, selecting that entry before the
        // positive button confirms it.
        dialog.getListView().performItemClick(null, camera, camera);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ok(Host.fire(saved(screen)));
        assertTrue(Host.app().getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_CAMERA));
        // Spinner position 2 reports the active restrictions as a string list, so it is read from
        // the VARIABLES bundle rather than through variable.
        Host.Result status = ok(Host.fire(saved(FireUserRestrictionsActivity.class, R.id.spinnerAction, 2)));
        assertTrue(status.extras.getBundle(Host.VARIABLES).getStringArrayList("%ststatus").contains(UserManager.DISALLOW_CAMERA));
    }

    @Test
    public void windowedSystemUpdatePolicyIsSet() {
        FireSystemUpdate screen = open(FireSystemUpdate.class);
        // Positions 1 and 2 make the screen set an install-window policy, as the type assertion
        // below confirms.
        Host.setView(screen, R.id.spinnerAction, "1");
        Host.setView(screen, R.id.spinnerUpdates, "2");
        // Window bounds are minutes after midnight; 1500 lies past the 1440 minutes of a day,
        // outside what SystemUpdatePolicy accepts, so saving is refused.
        refused(screen, R.id.editTextStart, "1500", R.id.editTextEnd, "120");
        // Only the start is retyped; the end of 120 is still in its field from the refused
        // attempt, as the last assertion shows.
        ok(Host.fire(saved(screen, R.id.editTextStart, "60")));
        SystemUpdatePolicy policy = dpm().getSystemUpdatePolicy();
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getPolicyType());
        assertEquals(60, policy.getInstallWindowStart());
        assertEquals(120, policy.getInstallWindowEnd());
    }

    @Test
    public void statusBarIsDisabled() {
        // The switch turned off means the status bar is disabled.
        ok(Host.fire(saved(FireStatusBarActivity.class, R.id.switchStatusBar, false)));
        assertTrue(dpm().isStatusBarDisabled());
    }

    @Test
    public void permissionPolicyIsSetAndRead() {
        // Action 1 sets the policy, and permission position 2 gives auto-grant, as the assertion
        // shows.
        ok(Host.fire(saved(FirePermissionPolicy.class, R.id.spinnerAction, 1, R.id.spinnerPermissions, 2)));
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm().getPermissionPolicy(admin));
        // Reading with action 0 returns the policy's display string from resources, not the
        // platform constant.
        assertEquals(Host.app().getString(R.string.oerm_policy_auto_grant),
                ok(Host.fire(saved(FirePermissionPolicy.class, R.id.spinnerAction, 0))).variable("%ststatus"));
    }

    @Test
    public void allFiveCrossProfileSettingsAreChanged() {
        // Results are not checked inside the loop; only the state read back afterwards is judged.
        for (int action = 0; action < 5; action++) {
            // calendar, intent forwarding and notifications: enabled; caller id and contacts search: disabled
            Host.fire(saved(FireWorkProfile.class, R.id.spinnerAction, action, R.id.spinnerSubAction, action < 2 ? 1 : 0));
        }
        assertTrue(dpm().getCrossProfileCallerIdDisabled(admin));
        assertTrue(dpm().getCrossProfileContactsSearchDisabled(admin));
        // For calendar packages and notification listeners alike, null from DevicePolicyManager
        // means every package is allowed, which is how the enabled settings show.
        assertNull(dpm().getCrossProfileCalendarPackages(admin));
        // Intent forwarding is counted through the stub, which records the filters added; exactly
        // one is expected.
        assertEquals(1, StubDevicePolicyManager.getCrossProfileIntentFilters().size());
        assertNull(dpm().getPermittedCrossProfileNotificationListeners(admin));
        assertEquals("false", ok(Host.fire(saved(FireWorkProfile.class, R.id.spinnerAction, 0, R.id.spinnerSubAction, 3))).variable("%ststatus"));
        // Action 3 together with sub-action 2 is a combination the screen refuses to save.
        refused(open(FireWorkProfile.class), R.id.spinnerAction, 3, R.id.spinnerSubAction, 2);
    }

    @Test
    public void wifiIsSwitchedOff() {
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        // Wifi starts on so that switching it off has an effect to observe.
        wifi.setWifiEnabled(true);
        Host.fire(saved(FireWifiActivity.class, R.id.spinnerAction, 1));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void lockScreenMessageIsSetAndStateRead() {
        Host.fire(saved(FireScreenLockActivity.class, R.id.spinnerAction, 1, R.id.editTextLockMsg, "Found? Call 555"));
        assertEquals("Found? Call 555", dpm().getDeviceOwnerLockScreenInfo().toString());
        // Reading with action 0 reports whether the screen is locked, here as the string false.
        Host.Result state = ok(Host.fire(saved(FireScreenLockActivity.class, R.id.spinnerAction, 0)));
        assertEquals("false", state.variable("%stscreenlocked"));
    }
}
