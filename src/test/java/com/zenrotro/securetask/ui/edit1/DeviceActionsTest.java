/*
 * Checks device-policy actions end to end. Each test opens a Fire screen, sets spinners, switches
 * or fields by view id and saves it. It then checks what the saved intent tells the host (blurb,
 * timeout, relevant variables, replaceable keys), fires the bundle through Host, and reads the
 * effect from the DevicePolicyManager shadow, the Bluetooth adapter or a stub. All helpers come
 * from EditSteps and the static Host imports, and the admin component returned by ready is passed
 * back to every per-admin policy getter.
 */
package com.zenrotro.securetask.ui.edit1;

import static com.zenrotro.securetask.Host.*;
import static com.zenrotro.securetask.ui.edit1.EditSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.FireApnActivity;
import com.zenrotro.securetask.ui.FireAppsPermissionsActivity;
import com.zenrotro.securetask.ui.FireBackupActivity;
import com.zenrotro.securetask.ui.FireBluetoothActivity;
import com.zenrotro.securetask.ui.FireBluetoothContactsActivity;
import com.zenrotro.securetask.ui.FireCameraBlockActivity;
import com.zenrotro.securetask.ui.FireChangeLangActivity;
import com.zenrotro.securetask.ui.FireFactoryResetActivity;
import com.zenrotro.securetask.ui.FireGetIdentifiers;
import com.zenrotro.securetask.ui.FireKeyguardActivity;
import com.zenrotro.securetask.ui.FireMutePhoneActivity;
import com.zenrotro.securetask.ui.ListPickerDialogFragment;

import org.junit.Before;
import org.junit.Test;

import stubs.StubActivityManagerNative;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Device actions whose edit screens are spinners, switches and fields, fired at FireReceiver. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    /**
     * The device admin set up by ready; the policy getters below are all asked on behalf of this
     * component.
     */
    private ComponentName admin;

    @Before
    public void setUp() {
        admin = ready();
    }

    @Test
    public void backupTurnsOnAndReportsItsState() {
        // Position 0 saves with the blurb Enable and a requested timeout of 30000, read from the
        // host's timeout extra.
        Intent saved = saved(FireBackupActivity.class, R.id.spinnerAction, 0);
        assertEquals("Enable", blurb(saved));
        assertEquals(30000, timeout(saved));
        ok(Host.fire(bundle(saved)));
        assertTrue(dpm().isBackupServiceEnabled(admin));

        // Position 3 lists %ststatus first among the relevant variables. Firing returns true there
        // only because the fire just before enabled the backup service.
        saved = saved(FireBackupActivity.class, R.id.spinnerAction, 3);
        assertTrue(relevant(saved).startsWith("%ststatus\n"));
        assertEquals("true", Host.fire(bundle(saved)).variable("%ststatus"));
    }

    @Test
    public void bluetoothTurnsOn() {
        // The permission is granted and the adapter is turned off first, so isEnabled can only
        // turn true through the fired action.
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = Host.app().getSystemService(BluetoothManager.class).getAdapter();
        adapter.disable();
        Intent saved = saved(FireBluetoothActivity.class, R.id.spinnerAction, 0);
        ok(Host.fire(bundle(saved)));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void bluetoothContactSharingToggles() {
        // Position 2 saves as Toggle. One toggle from the default leaves contact sharing disabled,
        // which the getter reports as true.
        Intent saved = saved(FireBluetoothContactsActivity.class, R.id.spinnerAction, 2);
        assertEquals("Toggle", blurb(saved));
        ok(Host.fire(bundle(saved)));
        assertTrue(dpm().getBluetoothContactSharingDisabled(admin));
    }

    @Test
    public void cameraBlocks() {
        Intent saved = saved(FireCameraBlockActivity.class, R.id.spinnerAction, 1);
        // Only the camera policy is checked here; the fire result is not passed through ok.
        Host.fire(bundle(saved));
        assertTrue(dpm().getCameraDisabled(admin));
    }

    @Test
    public void phoneMutes() {
        Intent saved = saved(FireMutePhoneActivity.class, R.id.spinnerAction, 0);
        ok(Host.fire(bundle(saved)));
        assertTrue(dpm().isMasterVolumeMuted(admin));
    }

    @Test
    public void keyguardTurnsOffThroughTheResetToken() {
        // A fixed ANDROID_ID and the overlay permission are set before the screen is used. Turning
        // the switch off saves the disable blurb, and firing must both activate a reset-password
        // token and leave the stub reporting the keyguard disabled.
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowSettings.setCanDrawOverlays(true);
        Intent saved = saved(FireKeyguardActivity.class, R.id.switchKeyguard, false);
        assertEquals(Host.app().getString(R.string.blurb_keyguard_disable), blurb(saved));
        ok(Host.fire(bundle(saved)));
        assertTrue(dpm().isResetPasswordTokenActive(admin));
        assertTrue(stubs.StubDevicePolicyManager.isKeyguardDisabled());
    }

    @Test
    public void factoryResetWipesAfterTheWarning() {
        // Opening this screen shows a warning dialog, and its positive button must be clicked
        // before the view can be saved. The saved bundle then holds WIPE_SD under the com.bald
        // prefix, not EXTRA_PREFIX.
        Activity screen = open(FireFactoryResetActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent result = save(screen, R.id.wipeSd, true);
        assertEquals(Host.app().getString(R.string.blurb_factory_reset_sd), blurb(result));
        assertTrue(bundle(result).getBoolean("com.bald.securetask.extra.WIPE_SD"));
        Host.fire(bundle(result));
        // Firing must call wipe exactly once on the policy shadow.
        assertEquals(1, shadowOf(dpm()).getWipeCalledTimes());
    }

    @Test
    public void appPermissionIsDenied() {
        // Setting only the permission field is refused. Picking Camera from the list at position 2
        // fills the permission, and with a package and spinnerEnable at 1 the save goes through
        // with PKG replaceable and a timeout of 120000.
        FireAppsPermissionsActivity screen = open(FireAppsPermissionsActivity.class);
        refused(screen, R.id.editTextPermission, Manifest.permission.CAMERA);
        screen.onItemSelected(new ListPickerDialogFragment.ListItem("Camera", Manifest.permission.CAMERA), 2);
        Intent saved = save(screen, R.id.editTextPkg, "com.example.target", R.id.spinnerEnable, 1);
        assertTrue(replaceKeys(saved).contains(EXTRA_PREFIX + "PKG"));
        assertEquals(120000, timeout(saved));
        ok(Host.fire(bundle(saved)));
        // The fired action leaves CAMERA denied for the target package on this admin.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm().getPermissionGrantState(admin, "com.example.target", Manifest.permission.CAMERA));
    }

    @Test
    public void namedApnIsDisabled() {
        // An override APN named internet is added before the screen opens, so the action has an
        // entry to find by that name. The type spinner alone is refused, and saving with the name
        // and action 1 disables the first override APN.
        dpm().addOverrideApn(admin, new ApnSetting.Builder().setEntryName("internet").setApnName("internet")
                .setApnTypeBitmask(ApnSetting.TYPE_DEFAULT).setCarrierEnabled(true).build());
        FireApnActivity screen = open(FireApnActivity.class);
        refused(screen, R.id.spinnerType, 1);
        Intent saved = save(screen, R.id.editTextApn, "internet", R.id.spinnerAction, 1);
        assertTrue(replaceKeys(saved).contains(EXTRA_PREFIX + "APN_NAME"));
        ok(Host.fire(bundle(saved)));
        assertFalse(dpm().getOverrideApns(admin).get(0).isEnabled());
    }

    @Test
    public void identifiersComeBackAsVariables() {
        // The permission and an IMEI in the telephony shadow are set before opening, because this
        // screen finishes on open. Its result intent is read straight from the shadow with no save
        // step, lists %stimei, and firing returns -1 with the IMEI in that variable.
        grant(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        Activity screen = open(FireGetIdentifiers.class);
        Intent saved = shadowOf(screen).getResultIntent();
        assertTrue(relevant(saved).contains("%stimei\n"));
        Host.Result result = Host.fire(bundle(saved));
        assertEquals(-1, result.code);
        assertEquals("356938035643809", result.variable("%stimei"));
    }

    @Test
    public void languageIsPickedAndApplied() {
        // The empty screen is refused. The language button opens a list dialog whose rows end with
        // a tag in parentheses, and the loop keeps the last index ending in (fr-FR); that index
        // stays -1 if no row matches.
        grant(Manifest.permission.CHANGE_CONFIGURATION);
        Activity screen = open(FireChangeLangActivity.class);
        refused(screen);
        screen.findViewById(R.id.buttonLang).performClick();
        Host.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        int french = -1;
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            if (picker.getListView().getItemAtPosition(i).toString().endsWith("(fr-FR)")) {
                french = i;
            }
        }
        // Clicking that row selects the language. The saved bundle then holds LANG as fr-FR and
        // marks it replaceable, and firing must put fr-FR into the configuration held by the
        // activity-manager stub.
        picker.getListView().performItemClick(null, french, french);
        Host.idle();
        Intent saved = Host.save(screen);
        assertEquals("fr-FR", bundle(saved).getString(EXTRA_PREFIX + "LANG"));
        assertTrue(replaceKeys(saved).contains(EXTRA_PREFIX + "LANG"));
        ok(Host.fire(bundle(saved)));
        assertEquals("fr-FR", StubActivityManagerNative.getConfiguration().getLocales().toLanguageTags());
    }
}
