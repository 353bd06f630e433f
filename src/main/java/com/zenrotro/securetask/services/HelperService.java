/*
 * Runs privileged device actions, one request at a time, for callers that start it with an Intent
 * built by the static factory methods near the end. onHandleIntent reads the action string and
 * extras, then passes them to one handler: set or clear the password, dump logs or settings,
 * install or uninstall a package, send USSD, switch NFC, set private DNS, clear app data, or
 * switch airplane mode or battery saver. Every handler ends by reporting RESULT_OK or
 * RESULT_ERROR, sometimes with a result Bundle, through FeedbackHelper.FeedbackSender to the host
 * Intent carried in EXTRA_HOST. The service stays in the foreground while it runs and holds a
 * partial wake lock around each request.
 */
package com.zenrotro.securetask.services;

import android.Manifest;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;
import com.zenrotro.securetask.services.voice.VoiceService;
import com.zenrotro.securetask.ui.ConfirmActivity;

import storage.AccessCheck;
import storage.DocumentUtils;
import storage.RootAccessHelper;
import storage.UriResolver;

import documents.DocumentHandle;

import app.settings.PermissionErrors;
import app.settings.SettingEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import plugin.FeedbackHelper;

import app.fire.permission.PermissionHelper;

import wakelock.WakefulReceiver;

import app.loaders.SettingsListLoader;

import cleanup.ClearDataCacheTask;
import toggles.AirplaneModeTask;
import toggles.BatterySaverTask;
import ussd.UssdTask;

import static android.os.Build.VERSION.SDK_INT;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and queued intents are handled
 * strictly one after another. The handlers below can therefore block for up to 30 seconds on
 * Future.get without holding up the main thread.
 */
public class HelperService extends IntentService {

    /**
     * Action strings that onHandleIntent routes on. Each one has a matching static factory method
     * that sets it, so a new action needs a constant, a factory and a branch in onHandleIntent.
     */
    private final static String ACTION_DUMP_LOG = "com.zenrotro.securetask.services.action.DUMP_LOG";
    private final static String ACTION_SET_PASSWORD = "com.zenrotro.securetask.services.action.SET_PASSWORD";
    private final static String ACTION_CLEAR_PASSWORD = "com.zenrotro.securetask.services.action.CLEAR_PASSWORD";
    private final static String ACTION_INSTALL = "com.zenrotro.securetask.services.action.INSTALL";
    private final static String ACTION_UNINSTALL = "com.zenrotro.securetask.services.action.UNINSTALL";
    private final static String ACTION_SEND_USSD = "com.zenrotro.securetask.services.action.SEND_USSD";
    private final static String ACTION_SET_NFC = "com.zenrotro.securetask.services.action.NFC";
    private final static String ACTION_CLEAR_DATA_CACHE = "com.zenrotro.securetask.services.action.CLEAR_DATA_CACHE";
    private final static String ACTION_SET_DNS_MANUAL = "com.zenrotro.securetask.services.action.DNS_MANUAL";
    private final static String ACTION_SET_AIRPLANE = "com.zenrotro.securetask.services.action.AIRPLANE";
    private final static String ACTION_SET_BATTERY_SAVER= "com.zenrotro.securetask.services.action.BATTERY_SAVER";

    /**
     * Extra keys used only between the factory methods and onHandleIntent. EXTRA_ONCE carries the
     * boolean that setPassword receives as ignorePolicies.
     */
    private final static String EXTRA_PATH = "com.zenrotro.securetask.services.extra.PATH";
    private final static String EXTRA_PACKAGE_NAME = "com.zenrotro.securetask.services.extra.PACKAGE_NAME";
    private final static String EXTRA_LOG_TYPE = "com.zenrotro.securetask.services.extra.LOG_TYPE";
    private final static String EXTRA_LOG_PARAMS = "com.zenrotro.securetask.services.extra.LOG_PARAMS";
    private final static String EXTRA_ONCE = "com.zenrotro.securetask.services.extra.ONCE";
    private final static String EXTRA_HOST = "com.zenrotro.securetask.services.extra.HOST";
    private final static String EXTRA_USSD_REQUEST = "com.zenrotro.securetask.services.extra.USSD_REQ";
    private final static String EXTRA_BUNDLE = "com.zenrotro.securetask.services.extra.BUNDLE";

    /**
     * Keys read from the caller's Bundle by the handlers. BUNDLE_EXTRA_STATE is the exception:
     * nfcIntent puts it straight on the Intent and onHandleIntent reads it from there.
     */
    private final static String BUNDLE_EXTRA_STATE = "com.zenrotro.securetask.extra.NFC_STATE";
    private final static String BUNDLE_EXTRA_TARGET_STATE = "com.zenrotro.securetask.extra.TYPE";
    private final static String BUNDLE_EXTRA_PACKAGE = "com.zenrotro.securetask.extra.PKG";
    private final static String BUNDLE_EXTRA_DNS_HOSTNAME = "com.zenrotro.securetask.extra.HOSTNAME";
    /**
     * Extras handed to ConfirmActivity when a new reset-password token still needs the user's
     * confirmation.
     */
    private final static String CONFIRM_TITLE = "com.zenrotro.securetask.extra.TITLE";
    private final static String CONFIRM_DESCRIPTION = "com.zenrotro.securetask.extra.DESC";
    /**
     * Bundle keys under which results travel back with a report: an error message, and the Uri
     * string of a written dump file.
     */
    private final static String ERROR_KEY = "%errmsg";
    private final static String DUMPFILE_KEY = "%stdumpfile";
    /**
     * Name passed to RootAccessHelper.findAccess when dumpLog looks for a place to write dump
     * files.
     */
    private final static String ACCESS_METHOD = "defroot";

    /**
     * Result codes passed to FeedbackSender.report; -1 is the same value as Activity.RESULT_OK.
     */
    private final static int RESULT_OK = -1;
    private final static int RESULT_ERROR = 2;

    /**
     * Values of BUNDLE_EXTRA_STATE for setNfcState. Any other value changes nothing and still
     * reports success.
     */
    private final static int NFC_STATE_ON = 0;
    private final static int NFC_STATE_OFF = 1;
    private final static int NFC_STATE_TOGGLE = 2;

    /**
     * Values of BUNDLE_EXTRA_TARGET_STATE for the airplane and battery saver handlers. Both
     * handlers fall back to TARGET_STATE_OFF (1) when the key is absent.
     */
    private final static int TARGET_STATE_ON = 0;
    private final static int TARGET_STATE_OFF = 1;
    private final static int TARGET_STATE_TOGGLE = 2;

    /**
     * Scope tags on each SettingEntry, so that dumpSettings knows which Settings table to read a
     * key from.
     */
    private final static int SCOPE_GLOBAL = 1;
    private final static int SCOPE_SECURE = 2;
    private final static int SCOPE_SYSTEM = 3;

    /**
     * Id of the foreground notification shown while the service runs.
     */
    private final static int NOTIFICATION_ID_HELPER_SERVICE = 6;

    /**
     * Names dump files as dump_ followed by the local year-month-day-hour-minute-second and .log.
     * Locale.US keeps the digits ASCII whatever the device locale. SimpleDateFormat is not
     * thread-safe; only the worker thread of onHandleIntent uses it.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("'dump_'yyyy-MM-dd-HH-mm-ss'.log'", Locale.US);
    /**
     * Created in onCreate, then acquired and released around every onHandleIntent call.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Built in the constructor; onCreate and onDestroy drive the foreground notification through
     * it.
     */
    private ForegroundNotifier notifier;

    /**
     * Removes the lock screen password. Below API 26 it calls resetPassword with a null password.
     * From API 26 it uses the token-based reset, which first needs a reset token registered and,
     * on a secured device, confirmed by the user. If either system service is unavailable, the
     * method returns without reporting anything to host.
     */
    private void clearPassword(Intent host) {

        DevicePolicyManager mDpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (mDpm == null || km == null) {
            return;
        }
        // From API 24 only a device owner may clear the password, so a plain device admin gets
        // no_device_owner. Below API 24 the resetPassword call is tried directly.
        if (SDK_INT >= 24 && !mDpm.isDeviceOwnerApp(getPackageName())) {
            sendError(host, getString(R.string.no_device_owner));
            return;
        }
        if (SDK_INT < 26) {
            try {
                // resetPassword returning false means the system refused the change; this is
                // reported as an error without a message.
                if (!mDpm.resetPassword(null, 0)) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                    return;
                }
            }
            catch (SecurityException ex) {
                // A SecurityException means the admin lacks the needed rights. The user sees the
                // device admin error notice and the host gets an error with no message.
                PermissionErrors.showDeviceAdminError(this);
                sendError(host, null);
                return;
            }
            catch (Exception ex) {
                // Any other failure passes its message to host under the error key.
                sendError(host, ex.getMessage());
                return;
            }
        }else {
            byte[] token;
            // ANDROID_ID stays the same across calls for this app, so the same token can be
            // derived again each time instead of being stored.
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // the reset token is the SHA-256 digest of the device's ANDROID_ID
                MessageDigest digest = MessageDigest.getInstance("SHA256");
                byte[] input = id.getBytes();
                token = digest.digest(input);
                // A token is registered only when none is active yet. Once it is active, the same
                // derived token goes straight to resetPasswordWithToken.
                if (!mDpm.isResetPasswordTokenActive(AdminReceiver.getAdminComponent(this))) {
                    if (!mDpm.setResetPasswordToken(AdminReceiver.getAdminComponent(this), token)) {
                        FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                        return;
                    }
                    // On a secured device a newly set token becomes active only after the user
                    // confirms it with their credentials. ConfirmActivity asks for this, and the
                    // request ends with an error; a later request finds the token active and goes
                    // on to the reset.
                    if (km.isDeviceSecure()) {
                        Intent i = new Intent(this, ConfirmActivity.class);
                        i.putExtra(CONFIRM_TITLE, getString(R.string.password_token_title));
                        i.putExtra(CONFIRM_DESCRIPTION, getString(R.string.password_token_msg));
                        // Starting an activity from a Service context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                        return;
                    }
                }
                // A null password with flags 0 clears the lock through the active token.
                if (!mDpm.resetPasswordWithToken(AdminReceiver.getAdminComponent(this), null, token, 0)) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                    return;
                }
            }
            catch (SecurityException ex) {
                PermissionErrors.showDeviceAdminError(this);
                sendError(host, null);
                return;
            }
            catch (Exception ex) {
                sendError(host, ex.getMessage());
                return;
            }
        }
        // Reached only after the branch for the device's API level succeeded without returning
        // early.
        FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
    }

    /**
     * Sets the lock screen password to the string stored under "key" in the default
     * SharedPreferences. It uses the same API 26 split and token flow as clearPassword. When
     * ignorePolicies is true it passes RESET_PASSWORD_REQUIRE_ENTRY, otherwise 0. If a system
     * service is missing, it returns without a report.
     */
    private void setPassword(boolean ignorePolicies, Intent host) {

        DevicePolicyManager mDpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (mDpm == null || km == null) {
            return;
        }
        // From API 24 a non-owner admin may set a password only when no lock is set yet. If the
        // device is already secure, the request fails with password_set_cannot_change.
        if (SDK_INT >= 24 && !mDpm.isDeviceOwnerApp(getPackageName()) && km.isDeviceSecure()) {
            sendError(host, getString(R.string.password_set_cannot_change));
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String password = pref.getString("key", null);
        // With no stored password there is nothing to set, so the host gets
        // password_not_set_summary under ERROR_KEY.
        if (password == null) {
            Bundle bundle = new Bundle();
            bundle.putString(ERROR_KEY, getString(R.string.password_not_set_summary));
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
            return;
        }
        if (SDK_INT < 26) {
            try {
                // Below API 26 resetPassword takes the password and the same flag choice that
                // resetPasswordWithToken gets further down.
                if (!mDpm.resetPassword(password, ignorePolicies ? DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY : 0)) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                    return;
                }
            }
            catch (SecurityException ex) {
                PermissionErrors.showDeviceAdminError(this);
                sendError(host, null);
                return;
            }
            catch (Exception ex) {
                sendError(host, ex.getMessage());
                return;
            }
        }else {
            byte[] token;
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // the reset token is the SHA-256 digest of the device's ANDROID_ID
                MessageDigest digest = MessageDigest.getInstance("SHA256");
                byte[] input = id.getBytes();
                token = digest.digest(input);
                // Same token handling as clearPassword: register when inactive, ask the user on a
                // secured device, and only then reset.
                if (!mDpm.isResetPasswordTokenActive(AdminReceiver.getAdminComponent(this))) {
                    if (!mDpm.setResetPasswordToken(AdminReceiver.getAdminComponent(this), token)) {
                        FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                        return;
                    }
                    if (km.isDeviceSecure()) {
                        Intent i = new Intent(this, ConfirmActivity.class);
                        i.putExtra(CONFIRM_TITLE, getString(R.string.password_token_title));
                        i.putExtra(CONFIRM_DESCRIPTION, getString(R.string.password_token_msg));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                        return;
                    }
                }
                // The password is applied with the stored token. A false return means the system
                // rejected it, for example because of password policy, and is reported without a
                // message.
                if (!mDpm.resetPasswordWithToken(AdminReceiver.getAdminComponent(this), password, token, ignorePolicies ? DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY : 0)) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                    return;
                }
            }
            catch (SecurityException ex) {
                PermissionErrors.showDeviceAdminError(this);
                sendError(host, null);
                return;
            }
            catch (Exception ex) {
                sendError(host, ex.getMessage());
                return;
            }
        }
        // Success is reported only when one of the two paths finished without returning.
        FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
    }

    /**
     * Writes one of two things into a new text document in the SecureTask folder under the root
     * that RootAccessHelper finds: a settings listing when logType is "dumpsettings", or else a
     * command's output. The document's Uri is then returned under DUMPFILE_KEY. Command output
     * first goes to a temporary file in the app's external files directory, falling back to
     * internal files. That file is then copied into the document and deleted.
     */
    private void dumpLog(final String logType, String logParams, Intent host) {

        if (TextUtils.isEmpty(logType)) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        // WRITE_EXTERNAL_STORAGE is checked only below API 33. The resource passed in is the
        // message checkPermissions uses for its prompt.
        if ((SDK_INT < 33 && !PermissionHelper.checkPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_to_fix)) ) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        // Below API 23 this always reports an error.
        if (SDK_INT < 23) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        // DUMP and READ_LOGS must both be granted. If either is missing, the secure settings error
        // notice is shown and nothing is written.
        if (!(checkCallingOrSelfPermission(android.Manifest.permission.DUMP) ==  PackageManager.PERMISSION_GRANTED && checkCallingOrSelfPermission(Manifest.permission.READ_LOGS) ==  PackageManager.PERMISSION_GRANTED)) {
            PermissionErrors.showSecureSettingsError(this);
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
        }else {
            RootAccessHelper helper = new RootAccessHelper(this);
            AccessCheck mRootAccess = helper.findAccess(ACCESS_METHOD);
            // Without an available access for ACCESS_METHOD there is nowhere to write, so the else
            // branch returns file_not_accessible.
            if (mRootAccess != null && mRootAccess.isAvailable(this)) {
                DocumentHandle dir = DocumentUtils.openRoot(mRootAccess.getRootUri(this), "SecureTask");
                Bundle bundle = new Bundle();
                // The same name is used for the document and for the temporary file; only their
                // folders differ.
                String dumpFileName = mDateFormat.format(new Date());
                DocumentHandle dumpfile = DocumentUtils.createFile(dir, dumpFileName, "text/plain");
                // params is padded with spaces, but buildCommand trims it and splits it, so a null
                // or blank logParams adds no arguments.
                String params = " ";
                if (logParams != null) {
                    params = " " + logParams + " ";
                }
                // The settings listing goes straight into the document's stream. If that stream is
                // null, dumpSettings returns without writing, and the flow below still reports
                // success.
                if (logType.equals("dumpsettings")) {
                    try {
                        dumpSettings(getContentResolver().openOutputStream(dumpfile.getUri()));
                    } catch (Exception ex) {
                        FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                        return;
                    }
                }
                else {
                    OutputStream os = null;
                    try {
                        File extDir = getExternalFilesDir(null);
                        if (extDir == null) {
                            extDir = getFilesDir();
                        }
                        String tempPath = extDir.getAbsolutePath() + "/" + dumpFileName;
                        ProcessBuilder builder;
                        // Example: logType "dumpstate" with logParams "-v" gives the command
                        // [dumpstate, -v].
                        switch (logType) {
                            case "dumpstate":
                                builder = new ProcessBuilder(buildCommand(params, "dumpstate"));
                                break;
                            case "logcat":
                                // "-d" and "-f" are stripped from the parameters as substrings and
                                // "-d" is always added. logcat therefore dumps and exits instead
                                // of streaming, and its output goes only to the redirect. Example:
                                // " -d -v time " becomes [logcat, -d, -v, time].
                                String logParam = params.replace("-d", "").replace("-f", "");
                                builder = new ProcessBuilder(buildCommand(logParam, "logcat", "-d"));
                                break;
                            default:
                                // Any other logType is split on single spaces into a program and
                                // its own arguments, and params are appended. Example: "dumpsys
                                // battery" with no params gives [dumpsys, battery].
                                builder = new ProcessBuilder(buildCommand(params, logType.split(" ")));
                                break;
                        }
                        // Only standard output is redirected into the temporary file; standard
                        // error is not captured there.
                        builder.redirectOutput(new File(tempPath));
                        // waitFor blocks until the process exits. Its exit code is not checked;
                        // only the existence of the temporary file decides the outcome.
                        builder.start().waitFor();
                        File tempFile = new File(tempPath);
                        if (!tempFile.exists()) {
                            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                            return;
                        }
                        os = getContentResolver().openOutputStream(dumpfile.getUri());
                        if (os == null) {
                            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                            return;
                        }
                        // Files.copy is used from API 26, where java.nio.file is available on
                        // Android. Below that, a 4 KiB buffer loop does the same copy.
                        if (SDK_INT >= 26) {
                            Files.copy(tempFile.toPath(), os);
                        }
                        else {
                            byte[] buf = new byte[4096];
                            int len;
                            try (FileInputStream fis = new FileInputStream(tempFile)) {
                                while ((len = fis.read(buf)) != -1) {
                                    os.write(buf, 0, len);
                                }
                            }
                        }
                        // The temporary file is removed only after the copy into the document
                        // completed.
                        tempFile.delete();
                    } catch (Exception ex) {
                        FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                        return;
                    }
                    finally {
                        // Close failures are ignored, including the case where os was never
                        // opened.
                        try {
                            os.close();
                        } catch (Exception ignored){}
                    }
                }
                // Reached for both kinds of dump: the host receives the document's Uri as a
                // string.
                bundle.putString(DUMPFILE_KEY, dumpfile.getUri().toString());
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, bundle);
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putString(ERROR_KEY, getString(R.string.file_not_accessible));
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
            }
        }
    }

    /**
     * Returns the program words followed by the whitespace-separated words of params. Example:
     * params " -v time " with program logcat, -d gives [logcat, -d, -v, time]. A params of " "
     * trims to "", and its single empty piece is skipped, so only the program words remain.
     */
    private static List<String> buildCommand(String params, String... program) {

        List<String> command = new ArrayList<>();
        Collections.addAll(command, program);
        for (String arg : params.trim().split("\\s+")) {
            if (!arg.isEmpty()) {
                command.add(arg);
            }
        }
        return command;
    }

    private void dumpSettings(OutputStream os) {

        if (os == null) {
            return;
        }
        ContentResolver resolver = getContentResolver();
        ArrayList<SettingEntry> settings = new ArrayList<>();

        // SettingsListLoader appends the entries of each table, tagged with that table's scope.
        SettingsListLoader.addSettingsFromUri(settings, Settings.Global.CONTENT_URI, resolver, SCOPE_GLOBAL);
        SettingsListLoader.addSettingsFromUri(settings, Settings.Secure.CONTENT_URI, resolver, SCOPE_SECURE);
        SettingsListLoader.addSettingsFromUri(settings, Settings.System.CONTENT_URI, resolver, SCOPE_SYSTEM);

        // Turns the key into a readable label, e.g. location_mode becomes location mode and then
        // Location mode.
        String tname = "location_mode".toLowerCase(Locale.ENGLISH).replace("_", " ");
        tname = tname.substring(0, 1).toUpperCase() + tname.substring(1);
        SettingEntry setting = new SettingEntry(tname, "location_mode", SCOPE_SECURE);
        // contains relies on SettingEntry equality, so a fixed entry is added only when the loaded
        // list has no equal entry.
        if (!settings.contains(setting)) {
            settings.add(setting);
        }

        setting = new SettingEntry("Auto lock timeout", "lock_screen_lock_after_timeout", SCOPE_SECURE);
        if (!settings.contains(setting)) {
            settings.add(setting);
        }

        // Immersive mode is added without a duplicate check.
        setting = new SettingEntry("Immersive mode", "policy_control", SCOPE_GLOBAL);
        settings.add(setting);

        // The order comes from SettingEntry's natural ordering.
        Collections.sort(settings);

        // Closing the PrintWriter also closes os. PrintWriter does not throw on write errors, so a
        // failed write does not reach any caller.
        try (PrintWriter writer = new PrintWriter(os)) {
            for (final SettingEntry s : settings) {
                // getValue holds the setting key here. location_mode is read as an int; if the
                // read fails, string concatenation prints the null value as "null", which matches
                // the other branches.
                if (s.getValue().equals("location_mode")) {
                    String value;
                    String key = s.getName();
                    try {
                        value = Integer.toString(Settings.Secure.getInt(resolver, s.getValue()));
                    }
                    catch (Exception ex) {
                        value = null;
                    }
                    writer.println(key + "@@" + value);
                    continue;
                }
                // An entry whose scope is outside 1 to 3 matches no case and is left out of the
                // file.
                switch (s.getScope()) {
                    case SCOPE_GLOBAL -> {
                        String value = Settings.Global.getString(resolver, s.getValue());
                        if (value == null || value.isEmpty()) {
                            value = "null";
                        }
                        writer.println(s.getName() + "@@" + value);
                    }
                    case SCOPE_SECURE -> {
                        String value = Settings.Secure.getString(resolver, s.getValue());
                        if (value == null || value.isEmpty()) {
                            value = "null";
                        }
                        writer.println(s.getName() + "@@" + value);
                    }
                    case SCOPE_SYSTEM -> {
                        String value = Settings.System.getString(resolver, s.getValue());
                        if (value == null || value.isEmpty()) {
                            value = "null";
                        }
                        writer.println(s.getName() + "@@" + value);
                    }
                }
            }
        }
    }

    /**
     * Installs the APK found at path as package pkgName through a PackageInstaller session.
     * RootAccessHelper and UriResolver first turn the path into a DocumentHandle; an unresolvable
     * or absent file gives file_not_accessible. Success is reported once the session is committed.
     * The install's own outcome is delivered later to the PendingIntent and is not waited for.
     */
    private void installPackage(String path, String pkgName, Intent host) {

        if (SDK_INT < 23 || TextUtils.isEmpty(path) || TextUtils.isEmpty(pkgName)) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        if (SDK_INT < 23) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        RootAccessHelper helper = new RootAccessHelper(this);
        // resolvePath may map the path through the root access, and UriResolver then builds a
        // handle from the original path and the resolved Uri.
        Uri uri = helper.resolvePath(this, Uri.parse(path));
        DocumentHandle documentFile = UriResolver.resolve(this, path, uri);
        if (documentFile == null) {
            Bundle bundle = new Bundle();
            bundle.putString(ERROR_KEY, getString(R.string.file_not_accessible));
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
            return;
        }
        if (!documentFile.exists()) {
            Bundle bundle = new Bundle();
            bundle.putString(ERROR_KEY, getString(R.string.file_not_accessible));
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            // MODE_FULL_INSTALL writes the complete APK; setAppPackageName tells the session which
            // package it is for.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(pkgName);
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            long sizeBytes;
            // an unknown length is passed to the session as -1
            if((sizeBytes = documentFile.getLength()) == 0){
                sizeBytes = -1;
            }
            in = getContentResolver().openInputStream(documentFile.getUri());
            if (in == null)
                throw new IOException(getString(R.string.file_not_accessible));
            // The stream is named after the app_name string and starts at offset 0. It is given
            // the file length, or -1 when the length is unknown.
            out = session.openWrite(getString(R.string.app_name), 0, sizeBytes);

            // The APK is copied in 64 KiB chunks until read returns -1.
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync flushes the written bytes to storage. Both streams are then closed, because
            // commit expects all session streams to be closed.
            session.fsync(out);
            in.close();
            out.close();

            Intent intent = new Intent();
            // The empty broadcast only fills commit's IntentSender argument; no code shown here
            // receives the status. FLAG_IMMUTABLE is required from API 31.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_ONE_SHOT);
            session.commit(pendingIntent.getIntentSender());
            session.close();
        }
        catch (Exception ie) {
            // abandon drops the partly written session so it is not left open.
            if (session != null)
                session.abandon();
            Bundle bundle = new Bundle();
            bundle.putString(ERROR_KEY, ie.getMessage());
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
            return;
        }
        finally {
            try {
                // On success the streams are already closed. These second closes serve the failure
                // path and ignore errors.
                if (in != null)
                    in.close();
            } catch (Exception ignored) {}
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {}
        }
        FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
    }

    /**
     * Asks PackageInstaller to remove pkgName. A package that is not installed counts as success,
     * and an app with FLAG_SYSTEM is refused with system_app_error. The request is only submitted:
     * its result goes to an empty PendingIntent, and success is reported right after submission.
     */
    private void uninstallPackage(String pkgName, Intent host) {

        if (SDK_INT < 23) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgName, 0);
            // FLAG_SYSTEM is a bit in ai.flags, so the check masks it instead of comparing the
            // whole value.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                Bundle bundle = new Bundle();
                bundle.putString(ERROR_KEY, getString(R.string.system_app_error));
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
                return;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Nothing to remove, so the request counts as done.
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
            return;
        }
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_ONE_SHOT);
        try {
            packageInstaller.uninstall(pkgName, pendingIntent.getIntentSender());
        }
        catch (Exception ex) {
            Bundle bundle = new Bundle();
            bundle.putString(ERROR_KEY, ex.getMessage());
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
            return;
        }
        FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
    }

    /**
     * Sends the USSD request through UssdTask on a separate thread and waits at most 30 seconds
     * for the reply text, which goes back under "%stussd". It needs API 26, CALL_PHONE and the
     * telephony feature.
     */
    private void sendUssd(String action, Intent host) {

        if (SDK_INT < 26) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        // checkPermissions returns false when CALL_PHONE is not granted; the call_perm resource is
        // the message it uses.
        if (!PermissionHelper.checkPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, R.string.call_perm)) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<CharSequence> ussd = executor.submit(new UssdTask(action, (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)));
        CharSequence text = null;
        try {
            // A timeout, an interruption or a failure inside the task leaves text null, which is
            // reported as an error.
            text = ussd.get(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException ex) {
            ex.printStackTrace();
        }
        if (text == null) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
        }else {
            Bundle bundle = new Bundle();
            bundle.putString("%stussd", text.toString());
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, bundle);
        }
        // shutdownNow interrupts the task if it is still running after a timeout and lets the
        // executor's thread end.
        executor.shutdownNow();
    }

    /**
     * Switches NFC on or off, or flips its current state. It needs WRITE_SETTINGS (checked from
     * API 23) and WRITE_SECURE_SETTINGS. Both checks always run, so both notices can appear before
     * a single error report. A request matching the current state, or an unknown state value,
     * changes nothing and reports success; for example, NFC_STATE_ON with the adapter already
     * enabled skips straight to the success report.
     */
    private void setNfcState(int newState, Intent host) {

        boolean err = false;
        if (SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            PermissionErrors.showPermissionError(this);
            err = true;
        }
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=  PackageManager.PERMISSION_GRANTED) {
            PermissionErrors.showSecureSettingsError(this);
            err = true;
        }
        if (err) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // No default adapter means the device has no NFC hardware.
        if (adapter == null) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        // enable/disable are not public NfcAdapter API, so they are called by reflection
        if (newState == NFC_STATE_ON && !adapter.isEnabled()) {
            try {
                // getDeclaredMethod looks the method up on the adapter's runtime class. A failure
                // to find it or invoke it, including a lack of privileges, ends in an error
                // report.
                Method enable = adapter.getClass().getDeclaredMethod("enable");
                enable.invoke(adapter);
            } catch (Exception ex) {
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                return;
            }
        }else if (newState == NFC_STATE_OFF && adapter.isEnabled()) {
            try {
                Method disable = adapter.getClass().getDeclaredMethod("disable");
                disable.invoke(adapter);
            } catch (Exception ex) {
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                return;
            }
        }else if (newState == NFC_STATE_TOGGLE) {
            // Toggle reads isEnabled once and calls the opposite method.
            if (!adapter.isEnabled()) {
                try {
                    Method enable = adapter.getClass().getDeclaredMethod("enable");
                    enable.invoke(adapter);
                } catch (Exception ex) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                    return;
                }
            }else {
                try {
                    Method disable = adapter.getClass().getDeclaredMethod("disable");
                    disable.invoke(adapter);
                } catch (Exception ex) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                    return;
                }
            }
        }
        FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
    }

    /**
     * Clears the data of the package named in the bundle through ClearDataCacheTask on a separate
     * thread. The task gets this app's admin component, the DevicePolicyManager and the
     * main-thread executor, and the handler waits up to 30 seconds. Only a Boolean true counts as
     * success; false, a timeout or a failure reports an error. Needs API 28, where
     * Context.getMainExecutor exists.
     */
    private void clearDataCache(Bundle bundle, Intent host) {

        // A missing package key becomes an empty string and is passed on as it is. A null bundle
        // throws here, and the catch in onHandleIntent reports it.
        String pkg = bundle.getString(BUNDLE_EXTRA_PACKAGE, "");
        if (SDK_INT < 28) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        DevicePolicyManager mDpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (mDpm == null) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> task = executor.submit(new ClearDataCacheTask(AdminReceiver.getAdminComponent(this), mDpm, pkg, getApplicationContext().getMainExecutor()));
        Boolean res = null;
        try {
            res = task.get(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException ex) {
            ex.printStackTrace();
        }
        if (res != null && res) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
        }else {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
        }
        executor.shutdownNow();
    }

    /**
     * Sets the device-wide private DNS mode to the given hostname through
     * setGlobalPrivateDnsModeSpecifiedHost, which needs API 29. Only PRIVATE_DNS_SET_NO_ERROR
     * counts as success. Any other result code gives an error with no message, while an exception
     * passes its message under the error key.
     */
    private void setDnsManual(Bundle bundle, Intent host) {

        String hostname = bundle.getString(BUNDLE_EXTRA_DNS_HOSTNAME, "");
        if (SDK_INT < 29) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        int res;
        try {
            res = dpm.setGlobalPrivateDnsModeSpecifiedHost(AdminReceiver.getAdminComponent(this), hostname);
        }
        catch (Exception ex) {
            Bundle b = new Bundle();
            b.putString("%errmsg", ex.getMessage());
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, b);
            return;
        }
        if (res == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
        }else {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
        }
    }

    /**
     * Turns airplane mode on or off, or flips it, through AirplaneModeTask. The current state
     * comes from Settings.Global.AIRPLANE_MODE_ON, and a request that already matches it succeeds
     * at once. Otherwise VoiceService is set as assistant and voice interaction service for the
     * duration of the task, unless it already is. The earlier values are written back after the
     * result is reported.
     */
    private void handleAirplaneMode(Bundle bundle, Intent host) {

        boolean turnOn = true;
        // A missing key gives 1, which is TARGET_STATE_OFF.
        int target = bundle.getInt(BUNDLE_EXTRA_TARGET_STATE, 1);
        if (SDK_INT < 23) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        boolean isOn = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        // Example: TARGET_STATE_TOGGLE with airplane mode on gives turnOn false. An unknown target
        // also leads to switching it off.
        switch (target) {
            case TARGET_STATE_ON :
                if (isOn) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
                    return;
                }
                break;
            case TARGET_STATE_OFF :
                if (isOn) {
                    turnOn = false;
                }else {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
                    return;
                }
                break;
            case TARGET_STATE_TOGGLE:
                turnOn = !isOn;
                break;
            default:
                turnOn = false;
                break;
        }
        ComponentName mService = new ComponentName(this, VoiceService.class);
        String oldAssistant = null;
        String oldIService = null;

        // Starting both at mService makes the restore checks below false when VoiceService is
        // already active, so nothing is written back in that case.
        ComponentName mAssistant = mService;
        ComponentName mIService = mService;
        // temporarily make VoiceService the assistant and voice interaction service; restored below
        if (!VoiceService.isActiveService(this)) {
            // Writing these Secure settings needs both permissions. Both are checked before any
            // setting is changed, so a failure here leaves the settings untouched.
            if (!Settings.System.canWrite(this)) {
                PermissionErrors.showPermissionError(this);
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                return;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=  PackageManager.PERMISSION_GRANTED) {
                PermissionErrors.showSecureSettingsError(this);
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                return;
            }
            ContentResolver resolver = getContentResolver();
            oldAssistant = Settings.Secure.getString(resolver, "assistant");
            oldIService = Settings.Secure.getString(resolver, "voice_interaction_service");

            // unflattenFromString returns null for a value it cannot parse, which is then treated
            // as different from mService.
            mAssistant = oldAssistant == null ? null : ComponentName.unflattenFromString(oldAssistant);
            mIService = oldIService == null ? null : ComponentName.unflattenFromString(oldIService);

            // Each setting is overwritten only when it does not already name VoiceService.
            if (mAssistant == null || !mAssistant.equals(mService)) {
                Settings.Secure.putString(getContentResolver(), "assistant", mService.flattenToString());
            }
            if (mIService == null || !mIService.equals(mService)) {
                Settings.Secure.putString(getContentResolver(), "voice_interaction_service", mService.flattenToString());
            }
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // AirplaneModeTask gets this service as its context and the wanted state; its Boolean
        // decides the report.
        Future<Boolean> mode = executor.submit(new AirplaneModeTask(this, turnOn));
        Boolean res = null;
        try {
            res = mode.get(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException ex) {
            ex.printStackTrace();
        }
        if (res != null && res) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
        }else {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
        }
        executor.shutdownNow();

        // Only settings replaced above are written back, each with its original string, even when
        // that was null. This runs whether the task succeeded or not.
        if (mAssistant == null || !mAssistant.equals(mService)) {
            Settings.Secure.putString(getContentResolver(), "assistant", oldAssistant);
        }
        if (mIService == null || !mIService.equals(mService)) {
            Settings.Secure.putString(getContentResolver(), "voice_interaction_service", oldIService);
        }
    }

    /**
     * Same flow as handleAirplaneMode, except that the current state comes from
     * PowerManager.isPowerSaveMode and BatterySaverTask makes the change.
     */
    private void handleBatterySaver(Bundle bundle, Intent host) {

        boolean turnOn = true;
        // A missing key gives 1, which is TARGET_STATE_OFF.
        int target = bundle.getInt(BUNDLE_EXTRA_TARGET_STATE, 1);
        if (SDK_INT < 23) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isOn = pm.isPowerSaveMode();
        // Example: TARGET_STATE_OFF while power save is off reports success without starting the
        // task.
        switch (target) {
            case TARGET_STATE_ON :
                if (isOn) {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
                    return;
                }
                break;
            case TARGET_STATE_OFF :
                if (isOn) {
                    turnOn = false;
                }else {
                    FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
                    return;
                }
                break;
            case TARGET_STATE_TOGGLE:
                turnOn = !isOn;
                break;
            default:
                turnOn = false;
                break;
        }
        ComponentName mService = new ComponentName(this, VoiceService.class);
        String oldAssistant = null;
        String oldIService = null;

        // As in handleAirplaneMode, these defaults make the restore below a no-op when
        // VoiceService is already active.
        ComponentName mAssistant = mService;
        ComponentName mIService = mService;
        // temporarily make VoiceService the assistant and voice interaction service; restored below
        if (!VoiceService.isActiveService(this)) {
            if (!Settings.System.canWrite(this)) {
                PermissionErrors.showPermissionError(this);
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                return;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=  PackageManager.PERMISSION_GRANTED) {
                PermissionErrors.showSecureSettingsError(this);
                FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
                return;
            }
            ContentResolver resolver = getContentResolver();
            oldAssistant = Settings.Secure.getString(resolver, "assistant");
            oldIService = Settings.Secure.getString(resolver, "voice_interaction_service");

            mAssistant = oldAssistant == null ? null : ComponentName.unflattenFromString(oldAssistant);
            mIService = oldIService == null ? null : ComponentName.unflattenFromString(oldIService);

            if (mAssistant == null || !mAssistant.equals(mService)) {
                Settings.Secure.putString(getContentResolver(), "assistant", mService.flattenToString());
            }
            if (mIService == null || !mIService.equals(mService)) {
                Settings.Secure.putString(getContentResolver(), "voice_interaction_service", mService.flattenToString());
            }
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The task runs on its own thread and is given 30 seconds; a null or false result is
        // reported as an error.
        Future<Boolean> mode = executor.submit(new BatterySaverTask(this, turnOn));
        Boolean res = null;
        try {
            res = mode.get(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException ex) {
            ex.printStackTrace();
        }
        if (res != null && res) {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_OK, null);
        }else {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
        }
        executor.shutdownNow();

        // Restores the original assistant and voice interaction values after the report, for the
        // settings that were replaced.
        if (mAssistant == null || !mAssistant.equals(mService)) {
            Settings.Secure.putString(getContentResolver(), "assistant", oldAssistant);
        }
        if (mIService == null || !mIService.equals(mService)) {
            Settings.Secure.putString(getContentResolver(), "voice_interaction_service", oldIService);
        }
    }

    /**
     * Reports RESULT_ERROR to host, with the message under "%errmsg" when one is given. A null
     * message sends no bundle, which handlers use after they have already shown a notice.
     */
    private void sendError(Intent host, String message) {

        if (message != null) {
            Bundle bundle = new Bundle();
            bundle.putString("%errmsg", message);
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, bundle);
        }
        else {
            FeedbackHelper.FeedbackSender.report(this, host, RESULT_ERROR, null);
        }
    }

    /**
     * The factory methods build the Intent that starts this service for one action. host is the
     * Intent that results are reported to, and bundle carries the per-action keys the handler
     * reads.
     */
    public static Intent airplaneIntent(Context context, Intent host, Bundle bundle) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SET_AIRPLANE);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        return intent;
    }

    public static Intent batterySaverIntent(Context context, Intent host, Bundle bundle) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SET_BATTERY_SAVER);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        return intent;
    }

    public static Intent clearDataCacheIntent(Context context, Intent host, Bundle bundle) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_CLEAR_DATA_CACHE);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        return intent;
    }

    public static Intent clearPasswordIntent(Context context, Intent host) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_CLEAR_PASSWORD);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent dnsManualIntent(Context context, Intent host, Bundle bundle) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SET_DNS_MANUAL);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        return intent;
    }

    /**
     * An empty logParams is left out, so dumpLog receives null and runs the command without extra
     * arguments.
     */
    public static Intent dumpLogIntent(Context context, Intent host, String logType, String logParams) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_DUMP_LOG);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_LOG_TYPE, logType);
        if (!TextUtils.isEmpty(logParams)) {
            intent.putExtra(EXTRA_LOG_PARAMS, logParams);
        }
        return intent;
    }

    public static Intent installIntent(Context context, Intent host, String path, String pkgName) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_INSTALL);
        intent.putExtra(EXTRA_PACKAGE_NAME, pkgName);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    /**
     * The state goes directly on the Intent under BUNDLE_EXTRA_STATE, not in a bundle.
     * onHandleIntent reads it with NFC_STATE_OFF as the default.
     */
    public static Intent nfcIntent(Context context, Intent host, int newState) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SET_NFC);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(BUNDLE_EXTRA_STATE, newState);
        return intent;
    }

    /**
     * ignorePolicies travels as EXTRA_ONCE; onHandleIntent defaults it to true when the extra is
     * absent.
     */
    public static Intent setPasswordIntent(Context context, Intent host, boolean ignorePolicies) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SET_PASSWORD);
        intent.putExtra(EXTRA_ONCE, ignorePolicies);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent uninstallIntent(Context context, Intent host, String pkgName) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_UNINSTALL);
        intent.putExtra(EXTRA_PACKAGE_NAME, pkgName);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    public static Intent sendUssdIntent(Context context, Intent host, String request) {

        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SEND_USSD);
        intent.putExtra(EXTRA_USSD_REQUEST, request);
        intent.putExtra(EXTRA_HOST, host);
        return intent;
    }

    /**
     * IntentService uses the name for its worker thread. The ForegroundNotifier is built here, but
     * it is started and stopped only in onCreate and onDestroy.
     */
    public HelperService() {

        super("HelperService");
        notifier = new ForegroundNotifier(this, new ForegroundNotifier.NotificationConfig(R.drawable.ic_shield, R.string.app_name, R.string.running, NOTIFICATION_ID_HELPER_SERVICE));
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The service enters the foreground before any request is handled.
        notifier.startForegroundNotification();

        PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SecureTask:HelperService");
        // Without reference counting, one release frees the lock however many times acquire ran,
        // so the finally block in onHandleIntent always leaves it released.
        wakeLock.setReferenceCounted(false);

        // With redelivery on, an intent whose handling is cut off by the process being killed is
        // delivered again when the service restarts. A handler may therefore see the same request
        // twice.
        setIntentRedelivery(true);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // IntentService stops itself once its queue is empty, which ends the foreground
        // notification here.
        notifier.stopForegroundNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // The lock has no timeout; the finally block below is what releases it.
            wakeLock.acquire();
            if (intent != null) {
                // This service takes its own lock before calling WakefulReceiver.releaseWakeLock,
                // so the device stays awake across that call.
                WakefulReceiver.releaseWakeLock(intent);
                final String action = intent.getAction();
                // Each branch reads host itself. An unknown action matches no branch, and nothing
                // is reported.
                Intent host;
                if (ACTION_SET_PASSWORD.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    // A missing EXTRA_ONCE defaults to true, which makes setPassword pass
                    // RESET_PASSWORD_REQUIRE_ENTRY.
                    final boolean ignorePolicies = intent.getBooleanExtra(EXTRA_ONCE, true);
                    setPassword(ignorePolicies, host);
                }
                else if (ACTION_CLEAR_PASSWORD.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    clearPassword(host);
                }
                else if (ACTION_DUMP_LOG.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final String logType = intent.getStringExtra(EXTRA_LOG_TYPE);
                    String logParams = intent.getStringExtra(EXTRA_LOG_PARAMS);
                    dumpLog(logType, logParams, host);
                }
                else if (ACTION_INSTALL.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final String pkg = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    installPackage(path, pkg, host);
                }
                else if (ACTION_UNINSTALL.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final String pkg = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                    uninstallPackage(pkg, host);
                }
                else if (ACTION_SEND_USSD.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final String request = intent.getStringExtra(EXTRA_USSD_REQUEST);
                    sendUssd(request, host);
                }
                else if (ACTION_SET_NFC.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    // A missing state defaults to NFC_STATE_OFF.
                    final int newState = intent.getIntExtra(BUNDLE_EXTRA_STATE, NFC_STATE_OFF);
                    setNfcState(newState, host);
                }
                else if (ACTION_CLEAR_DATA_CACHE.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                    clearDataCache(bundle, host);
                }
                else if (ACTION_SET_DNS_MANUAL.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                    setDnsManual(bundle, host);
                }
                else if (ACTION_SET_AIRPLANE.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                    handleAirplaneMode(bundle, host);
                }
                else if (ACTION_SET_BATTERY_SAVER.equals(action)) {
                    host = intent.getParcelableExtra(EXTRA_HOST);
                    final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                    handleBatterySaver(bundle, host);
                }
            }
        }
        catch (Exception ex) {
            // Any exception a handler lets through, such as one from a null bundle, becomes an
            // error report with its message. For a null intent the host is null as well.
            sendError(intent == null ? null : intent.getParcelableExtra(EXTRA_HOST), ex.getMessage());
        }
        finally {
            // Runs after every request, including failed ones, so the lock never outlives a single
            // onHandleIntent call.
            wakeLock.release();
        }
    }
}
