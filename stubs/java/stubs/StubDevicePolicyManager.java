// Stands in for the DevicePolicyManager calls Robolectric's ShadowDevicePolicyManager leaves inert: keeps what each set stores for the later get, and announces each override-APN change on the carriers table as the telephony provider does; refuses the override-APN calls to an admin that is not device owner; records reboot, setTime, the cross-profile intent filters and the packages whose data was cleared; accepts a null password for resetPasswordWithToken.
package stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.telephony.data.ApnSetting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Registered for every run in src/test/resources/robolectric.properties; shadowOf(dpm) is this class.
 * The state is shared by every DevicePolicyManager of a test and starts afresh in the next (StubState). Tests read it with the
 * DevicePolicyManager getters or with the static getters below (reboot, time, keyguard, filters,
 * profile, cleared packages).
 */
@Implements(DevicePolicyManager.class)
public class StubDevicePolicyManager extends ShadowDevicePolicyManager {

    /** The MAC address getWifiMacAddress answers unless a test sets another. */
    public static final String DEFAULT_WIFI_MAC = "00:11:22:33:44:55";

    /** The device's policy state for the running test. */
    private static final class State {
        boolean statusBarDisabled;
        boolean keyguardDisabled;
        boolean backupServiceEnabled;
        boolean masterVolumeMuted;
        boolean bluetoothContactSharingDisabled;
        boolean crossProfileCallerIdDisabled;
        boolean crossProfileContactsSearchDisabled;
        Set<String> crossProfileCalendarPackages = new HashSet<>();
        List<String> crossProfileNotificationListeners;
        final List<IntentFilter> crossProfileIntentFilters = new ArrayList<>();
        final Map<Integer, ApnSetting> overrideApns = new LinkedHashMap<>();
        int nextApnId = 1;
        boolean overrideApnsEnabled;
        int privateDnsMode = DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC;
        String privateDnsHost;
        long timeSet = -1;
        CharSequence lockScreenInfo;
        List<String> meteredDataDisabledPackages = new ArrayList<>();
        int rebootCount;
        int failedPasswordAttempts;
        String wifiMacAddress = DEFAULT_WIFI_MAC;
        String profileName;
        boolean profileEnabled;
        final List<String> clearedPackages = new ArrayList<>();
    }

    private static State s() {
        return StubState.of(State.class, State::new);
    }

    // ---- status bar, keyguard ----

    @Implementation
    protected boolean setStatusBarDisabled(ComponentName admin, boolean disabled) {
        // Always stored and true, unlike the platform, which checks the admin's ownership first.
        s().statusBarDisabled = disabled;
        return true;
    }

    @Implementation
    protected boolean isStatusBarDisabled() {
        return s().statusBarDisabled;
    }

    @Implementation
    protected boolean setKeyguardDisabled(ComponentName admin, boolean disabled) {
        // Always true; the platform answers false while a secure lock screen is set and also
        // checks the admin's ownership.
        s().keyguardDisabled = disabled;
        return true;
    }

    /** What the last setKeyguardDisabled stored (the platform has no getter). */
    public static boolean isKeyguardDisabled() {
        return s().keyguardDisabled;
    }

    // ---- backup, volume, bluetooth contacts ----

    @Implementation
    protected void setBackupServiceEnabled(ComponentName admin, boolean enabled) {
        s().backupServiceEnabled = enabled;
    }

    @Implementation
    protected boolean isBackupServiceEnabled(ComponentName admin) {
        return s().backupServiceEnabled;
    }

    @Implementation
    protected void setMasterVolumeMuted(ComponentName admin, boolean on) {
        // Only stored: no audio is muted, unlike the platform.
        s().masterVolumeMuted = on;
    }

    @Implementation
    protected boolean isMasterVolumeMuted(ComponentName admin) {
        return s().masterVolumeMuted;
    }

    @Implementation
    protected void setBluetoothContactSharingDisabled(ComponentName admin, boolean disabled) {
        s().bluetoothContactSharingDisabled = disabled;
    }

    @Implementation
    protected boolean getBluetoothContactSharingDisabled(ComponentName admin) {
        return s().bluetoothContactSharingDisabled;
    }

    // ---- work profile: caller id, contacts search, calendar, notification listeners, intent filters ----

    @Implementation
    protected void setCrossProfileCallerIdDisabled(ComponentName admin, boolean disabled) {
        s().crossProfileCallerIdDisabled = disabled;
    }

    @Implementation
    protected boolean getCrossProfileCallerIdDisabled(ComponentName admin) {
        return s().crossProfileCallerIdDisabled;
    }

    @Implementation
    protected void setCrossProfileContactsSearchDisabled(ComponentName admin, boolean disabled) {
        s().crossProfileContactsSearchDisabled = disabled;
    }

    @Implementation
    protected boolean getCrossProfileContactsSearchDisabled(ComponentName admin) {
        return s().crossProfileContactsSearchDisabled;
    }

    /** null allows every package, an empty set none (the default). */
    @Implementation
    protected void setCrossProfileCalendarPackages(ComponentName admin, Set<String> packageNames) {
        s().crossProfileCalendarPackages = packageNames == null ? null : new HashSet<>(packageNames);
    }

    @Implementation
    protected Set<String> getCrossProfileCalendarPackages(ComponentName admin) {
        return s().crossProfileCalendarPackages == null ? null : new HashSet<>(s().crossProfileCalendarPackages);
    }

    /** null permits every listener (the default), an empty list only system ones. */
    @Implementation
    protected boolean setPermittedCrossProfileNotificationListeners(ComponentName admin, List<String> packageList) {
        s().crossProfileNotificationListeners = packageList == null ? null : new ArrayList<>(packageList);
        return true;
    }

    @Implementation
    protected List<String> getPermittedCrossProfileNotificationListeners(ComponentName admin) {
        return s().crossProfileNotificationListeners == null ? null : new ArrayList<>(s().crossProfileNotificationListeners);
    }

    @Implementation
    protected void addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        // The flags are dropped, so a test cannot tell which direction a filter was added for; the
        // platform keeps them.
        s().crossProfileIntentFilters.add(filter);
    }

    @Implementation
    protected void clearCrossProfileIntentFilters(ComponentName admin) {
        s().crossProfileIntentFilters.clear();
    }

    /** The filters added since the last clearCrossProfileIntentFilters. */
    public static List<IntentFilter> getCrossProfileIntentFilters() {
        return new ArrayList<>(s().crossProfileIntentFilters);
    }

    // ---- override APNs ----

    /** Keeps a copy carrying the new id (counted from 1), as getOverrideApns returns it. */
    @Implementation
    protected int addOverrideApn(ComponentName admin, ApnSetting apnSetting) {
        enforceOwner(admin, false);
        int id = s().nextApnId++;
        s().overrideApns.put(id, withId(apnSetting, id));
        carriersChanged();
        return id;
    }

    @Implementation
    protected boolean updateOverrideApn(ComponentName admin, int apnId, ApnSetting apnSetting) {
        enforceOwner(admin, false);
        if (!s().overrideApns.containsKey(apnId)) {
            return false;
        }
        s().overrideApns.put(apnId, withId(apnSetting, apnId));
        carriersChanged();
        return true;
    }

    @Implementation
    protected boolean removeOverrideApn(ComponentName admin, int apnId) {
        enforceOwner(admin, false);
        if (s().overrideApns.remove(apnId) == null) {
            return false;
        }
        carriersChanged();
        return true;
    }

    @Implementation
    protected List<ApnSetting> getOverrideApns(ComponentName admin) {
        enforceOwner(admin, false);
        return new ArrayList<>(s().overrideApns.values());
    }

    @Implementation
    protected void setOverrideApnsEnabled(ComponentName admin, boolean enabled) {
        // Unlike the other override-APN calls here, this pair skips enforceOwner, where the
        // platform requires a device owner.
        s().overrideApnsEnabled = enabled;
    }

    @Implementation
    protected boolean isOverrideApnEnabled(ComponentName admin) {
        return s().overrideApnsEnabled;
    }

    /** The telephony provider tells the carriers table's observers of every change. */
    private static void carriersChanged() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
    }

    private static ApnSetting withId(ApnSetting apn, int id) {
        ApnSetting copy = ApnSetting.makeApnSetting(apn);
        ReflectionHelpers.setField(copy, "mId", id);
        return copy;
    }

    // ---- private DNS ----

    @Implementation
    protected int setGlobalPrivateDnsModeOpportunistic(ComponentName admin) {
        s().privateDnsMode = DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC;
        s().privateDnsHost = null;
        return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR;
    }

    @Implementation
    protected int setGlobalPrivateDnsModeSpecifiedHost(ComponentName admin, String privateDnsHost) {
        s().privateDnsMode = DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME;
        s().privateDnsHost = privateDnsHost;
        return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR;
    }

    @Implementation
    protected int getGlobalPrivateDnsMode(ComponentName admin) {
        return s().privateDnsMode;
    }

    @Implementation
    protected String getGlobalPrivateDnsHost(ComponentName admin) {
        return s().privateDnsHost;
    }

    // ---- time, lock screen info, metered data ----

    @Implementation
    protected boolean setTime(ComponentName admin, long millis) {
        // Only recorded: the clock is not changed, and true comes back even where the platform
        // answers false because automatic time is on.
        s().timeSet = millis;
        return true;
    }

    /** The millis the last setTime was given, -1 if none. */
    public static long getTimeSet() {
        return s().timeSet;
    }

    @Implementation
    protected void setDeviceOwnerLockScreenInfo(ComponentName admin, CharSequence info) {
        s().lockScreenInfo = info;
    }

    @Implementation
    protected CharSequence getDeviceOwnerLockScreenInfo() {
        return s().lockScreenInfo;
    }

    /** Keeps the list; returns the packages that could not be set (none). */
    @Implementation
    protected List<String> setMeteredDataDisabledPackages(ComponentName admin, List<String> packageNames) {
        s().meteredDataDisabledPackages = new ArrayList<>(packageNames);
        return new ArrayList<>();
    }

    @Implementation
    protected List<String> getMeteredDataDisabledPackages(ComponentName admin) {
        return new ArrayList<>(s().meteredDataDisabledPackages);
    }

    // ---- reboot, failed attempts, wifi MAC ----

    @Implementation
    protected void reboot(ComponentName admin) {
        // Only counted; the device does not restart, and there is no refusal during a phone call
        // as the platform makes.
        s().rebootCount++;
    }

    /** How many times reboot was called in this test. */
    public static int getRebootCount() {
        return s().rebootCount;
    }

    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
        return s().failedPasswordAttempts;
    }

    /** Plays the lock screen: the count getCurrentFailedPasswordAttempts answers. */
    public static void setCurrentFailedPasswordAttempts(int attempts) {
        s().failedPasswordAttempts = attempts;
    }

    @Implementation
    protected String getWifiMacAddress(ComponentName admin) {
        // No owner check, unlike the platform, which throws SecurityException for an admin that
        // does not own the device.
        return s().wifiMacAddress;
    }

    /** The MAC getWifiMacAddress answers (null for none); {@link #DEFAULT_WIFI_MAC} otherwise. */
    public static void setWifiMacAddress(String mac) {
        s().wifiMacAddress = mac;
    }

    // ---- work profile name and state, device owner ----

    @Implementation
    protected void setProfileName(ComponentName admin, String name) {
        s().profileName = name;
    }

    /** The name the last setProfileName gave, or null. */
    public static String getProfileName() {
        return s().profileName;
    }

    @Implementation
    protected void setProfileEnabled(ComponentName admin) {
        // No profile-owner check, unlike the platform; setProfileName likewise takes any admin.
        s().profileEnabled = true;
    }

    /** True once setProfileEnabled was called. */
    public static boolean isProfileEnabled() {
        return s().profileEnabled;
    }

    // ---- password reset token, clearing app data ----

    /** A null password clears the password, as the platform takes it (Robolectric's shadow refuses null). */
    @Implementation
    @Override
    protected boolean resetPasswordWithToken(ComponentName admin, String password, byte[] token, int flags) {
        return super.resetPasswordWithToken(admin, password == null ? "" : password, token, flags);
    }

    /**
     * Clears an installed package's data (recorded for {@link #getClearedPackages()}); the answer,
     * succeeded unless the package is unknown, is posted to the given executor as the platform does.
     */
    @Implementation
    protected void clearApplicationUserData(ComponentName admin, String packageName, Executor executor,
            DevicePolicyManager.OnClearApplicationUserDataListener listener) {
        enforceOwner(admin, true);
        boolean succeeded;
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            // Only the name is recorded; the package's files stay as they were, where the platform
            // wipes them.
            s().clearedPackages.add(packageName);
            succeeded = true;
        } catch (PackageManager.NameNotFoundException e) {
            succeeded = false;
        }
        boolean answer = succeeded;
        executor.execute(() -> listener.onApplicationUserDataCleared(packageName, answer));
    }

    /** The packages whose data clearApplicationUserData cleared in this test, in order. */
    public static List<String> getClearedPackages() {
        return new ArrayList<>(s().clearedPackages);
    }

    /** Refuses an admin that is not device owner (nor, where allowed, profile owner), as the platform does. */
    private void enforceOwner(ComponentName admin, boolean profileOwnerToo) {
        if (!isDeviceOwnerApp(admin.getPackageName())
                && !(profileOwnerToo && isProfileOwnerApp(admin.getPackageName()))) {
            throw new SecurityException("Admin " + admin + " does not own the device"
                    + (profileOwnerToo ? " or profile" : ""));
        }
    }

    /** Drops the device owner of that package and makes it an inactive admin, as the platform does. */
    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        ComponentName owner = ReflectionHelpers.getStaticField(ShadowDevicePolicyManager.class, "deviceOwner");
        // A package that is not the device owner is ignored silently here, where the platform
        // throws SecurityException.
        if (owner != null && owner.getPackageName().equals(packageName)) {
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
            removeActiveAdmin(owner);
        }
    }
}
