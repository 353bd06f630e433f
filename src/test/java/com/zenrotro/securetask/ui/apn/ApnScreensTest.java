/*
 * Exercises the APN list and edit screens against the shadow DevicePolicyManager's override APNs,
 * with the app set up as device owner by prepareDevice(). Each test adds APNs, opens the list and
 * drives the editor through its views and the save menu item. It then reads back both the stored
 * APNs and the rows that are shown. Host.idle() after each action lets loader and save results
 * reach the screens.
 */
package com.zenrotro.securetask.ui.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The override APN screens on a device where the app is device owner, and refused where it is not. */
@RunWith(RobolectricTestRunner.class)
public class ApnScreensTest {

    /**
     * Both fields are filled in setUp, and every DevicePolicyManager call in the tests uses this
     * admin component.
     */
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        admin = Host.prepareDevice();
        Host.acceptEula();
        dpm = (DevicePolicyManager) Host.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Loader and save/delete tasks run their background part at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Every APN added here uses only TYPE_DEFAULT.
     */
    private void addApn(String entry, String apnName) {
        dpm.addOverrideApn(admin, new ApnSetting.Builder().setEntryName(entry).setApnName(apnName)
                .setApnTypeBitmask(ApnSetting.TYPE_DEFAULT).build());
    }

    /**
     * Finds an APN by entry name with a linear search and returns null if there is none, so a
     * missing APN fails later at the dereference.
     */
    private ApnSetting saved(String entry) {
        for (ApnSetting apn : dpm.getOverrideApns(admin))
            if (apn.getEntryName().equals(entry))
                return apn;
        return null;
    }

    private ApnListActivity openList() {
        // setup() runs the full activity lifecycle, and Host.idle() lets the loader result fill
        // the list.
        ApnListActivity list = Robolectric.buildActivity(ApnListActivity.class).setup().get();
        Host.idle();
        return list;
    }

    private List<String> rows(Activity list) {
        RecyclerView view = list.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for rows that aren't laid out, so this
        // relies on every row being bound.
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            View row = view.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.textViewEntryName)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.textViewApnName)).getText());
        }
        return rows;
    }

    private View row(Activity list, int position) {
        return ((RecyclerView) list.findViewById(R.id.listView))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    // Opens the edit screen the list started.
    private ApnEditActivity nextEditor(Activity list) {
        Intent started = shadowOf(list).getNextStartedActivity();
        // The list must have started ApnEditActivity, and its intent is reused so the editor gets
        // the same extras.
        assertEquals(ApnEditActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ApnEditActivity.class, started).setup().get();
    }

    private void save(ApnEditActivity editor) {
        // Calls the menu handler with a fake item carrying the save id, in place of a toolbar tap.
        // idle() lets the save task post its result.
        editor.onMenuItemSelected(0, new RoboMenuItem(R.id.save_apn));
        Host.idle();
    }

    @Test
    public void listShowsSavedApnsByName() {
        addApn("Work", "internet.work");
        addApn("Home", "internet.home");

        // Home is listed before Work even though it was added second, so the list is ordered by
        // name and not by insertion order.
        assertEquals(List.of("Home/internet.home", "Work/internet.work"), rows(openList()));
    }

    @Test
    public void addButtonSavesNewApnFromForm() {
        ApnListActivity list = openList();
        list.findViewById(R.id.fab_add_device).performClick();
        ApnEditActivity editor = nextEditor(list);
        Host.setView(editor, R.id.editTextName, "Office");
        Host.setView(editor, R.id.editTextApn, "office.apn");
        Host.setView(editor, R.id.editTextProxyPort, "8080");
        // Network type picked in its dialog: LTE is bit 1 << (13 - 1).
        editor.findViewById(R.id.buttonNetworkType).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Clicks every item labelled LTE, so the network type bitmask gets exactly that bit.
        for (int i = 0; i < items.getCount(); i++)
            if ("LTE".equals(items.getItemAtPosition(i).toString()))
                shadowOf(dialog).clickOnItem(i);
        // Dismissing the dialog is what keeps the choice before saving.
        dialog.dismiss();
        save(editor);

        assertTrue(editor.isFinishing());
        ApnSetting apn = saved("Office");
        assertEquals("office.apn", apn.getApnName());
        assertEquals(8080, apn.getProxyPort());
        assertEquals(1 << (TelephonyManager.NETWORK_TYPE_LTE - 1), apn.getNetworkTypeBitmask());
        // The open list shows the new APN without being reopened.
        assertEquals(List.of("Office/office.apn"), rows(list));
    }

    @Test
    public void tapOpensApnAndSavingUpdatesIt() {
        dpm.addOverrideApn(admin, new ApnSetting.Builder().setEntryName("Work").setApnName("internet.work")
                .setProxyAddress("10.0.0.1").setApnTypeBitmask(ApnSetting.TYPE_DEFAULT).build());
        ApnListActivity list = openList();
        // The id is read before editing so the test can confirm that saving updates the APN in
        // place and does not add a new one.
        int id = saved("Work").getId();
        row(list, 0).performClick();
        ApnEditActivity editor = nextEditor(list);
        assertEquals("internet.work",
                ((TextView) editor.findViewById(R.id.editTextApn)).getText().toString());
        Host.setView(editor, R.id.editTextApn, "internet.new");
        save(editor);

        assertTrue(editor.isFinishing());
        assertEquals(1, dpm.getOverrideApns(admin).size());
        assertEquals("internet.new", saved("Work").getApnName());
        assertEquals("10.0.0.1", saved("Work").getProxyAddressAsString());
        assertEquals(id, saved("Work").getId());
        assertEquals(List.of("Work/internet.new"), rows(list));
    }

    @Test
    public void selectionModeDeletesCheckedApns() {
        addApn("A", "a");
        addApn("B", "b");
        addApn("C", "c");
        ApnListActivity list = openList();
        // A long click on row 0 starts selection mode with that row checked. A plain click on row
        // 2 then checks it too, which leaves only B.
        row(list, 0).performLongClick();
        row(list, 2).performClick();
        Host.idle();
        // The Delete control is found by its text anywhere in the window, because it has no known
        // id.
        findByText(list.getWindow().getDecorView(), "Delete").performClick();
        Host.idle();

        assertEquals(1, dpm.getOverrideApns(admin).size());
        assertEquals("B", dpm.getOverrideApns(admin).get(0).getEntryName());
        assertEquals(List.of("B/b"), rows(list));
    }

    @Test
    public void formRefusesEmptyNameBadPortAndDuplicateName() {
        addApn("Work", "internet.work");
        // Without an intent the editor opens empty, as for a new APN.
        ApnEditActivity editor = Robolectric.buildActivity(ApnEditActivity.class).setup().get();
        save(editor);
        // The checks run in order: empty fields first, then the port range (70000 is above 65535),
        // then a duplicate name. Each failed save leaves the editor open.
        assertEquals("Name and APN must not be empty", ShadowToast.getTextOfLatestToast());

        Host.setView(editor, R.id.editTextName, "Work");
        Host.setView(editor, R.id.editTextApn, "other");
        Host.setView(editor, R.id.editTextProxyPort, "70000");
        save(editor);
        assertEquals("Port must be a number from 0 to 65535", ShadowToast.getTextOfLatestToast());

        Host.setView(editor, R.id.editTextProxyPort, "80");
        save(editor);
        assertEquals("An APN with this name already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The duplicate "Work" must not overwrite the existing APN.
        assertEquals("internet.work", saved("Work").getApnName());
    }

    @Test
    public void savingAsNonOwnerShowsTheDeviceOwnerMessageAndKeepsNothing() {
        // Drops device ownership before saving, so the save must fail with the device owner
        // message.
        dpm.clearDeviceOwnerApp(admin.getPackageName());
        ApnEditActivity editor = Robolectric.buildActivity(ApnEditActivity.class).setup().get();
        Host.setView(editor, R.id.editTextName, "X");
        Host.setView(editor, R.id.editTextApn, "x.apn");
        save(editor);

        assertEquals("The app must be device owner to manage APNs", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Ownership is restored before reading back, so the query runs as owner and shows that
        // nothing was stored.
        shadowOf(dpm).setDeviceOwner(admin);
        assertTrue(dpm.getOverrideApns(admin).isEmpty());
    }

    /**
     * Searches depth first and returns the first TextView whose text matches, or null.
     * contentEquals compares the text as a CharSequence, including styled text.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
