/*
 * Handles plug-in "fire" broadcasts that carry a setting bundle and turns each into one device
 * action, mostly through DevicePolicyManager calls that work only while this app is device owner
 * with its admin component active. onReceive checks the action, the EULA flag and the scrubbed
 * bundle, then reads an operation index and hands the bundle to one private handler per feature.
 * Quick handlers report at once through setResult or setResultWithExtras, with values under
 * "%"-prefixed keys. Slow or interactive ones set RESULT_CODE_PENDING and pass the firing intent
 * to a helper service or activity, which reports later. Many toggle handlers share one action
 * code: 3 queries, 2 inverts, and other values set a state.
 */
package com.zenrotro.securetask.receivers;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.services.HelperService;
import com.zenrotro.securetask.services.RebootService;
import com.zenrotro.securetask.ui.ConfirmActivity;
import com.zenrotro.securetask.ui.EulaFragment;
import com.zenrotro.securetask.ui.FingerprintDialogActivity;
import com.zenrotro.securetask.ui.UnlockActivity;

import args.ArgumentHelper;
import app.fire.args.Operation;

import app.settings.ApnSettingUtils;
import app.settings.PermissionErrors;
import app.settings.SettingEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import plugin.FeedbackHelper;
import plugin.FeedbackHelper.FeedbackSender;

import app.fire.permission.PermissionHelper;

import wakelock.WakefulReceiver;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public class FireReceiver extends WakefulReceiver {
	/**
	 * Result code for an ordered broadcast when the operation cannot run, for example on a too-old
	 * API level or when a helper service fails to start.
	 */
	private static final int RESULT_CODE_FAILED = 2;
	/**
	 * Result code meaning the outcome is not known yet; a service or activity that got the firing
	 * intent as an extra is left to report it.
	 */
	private static final int RESULT_CODE_PENDING = 3;
	/**
	 * Key under which handlers put a readable error text, such as an exception message or a
	 * localized string, in the feedback bundle on failure.
	 */
	private static final String EXTRA_FEEDBACK_ERROR_MESSAGE = "%errmsg";
	/**
	 * Key for the status text of query actions (action code 3). It holds "true"/"false" or a
	 * localized policy name; applyUserRestrictions puts a string list here instead.
	 */
	private static final String EXTRA_STATUS_STRING = "%ststatus";

	/**
	 * Turns the keyguard off or back on for a device owner. Turning it off first clears the screen
	 * lock password, because the keyguard cannot be dropped while a password is set. Below API 26
	 * this uses resetPassword. From 26 it uses a reset-password token, which must be registered
	 * once and, on a secure device, confirmed by the user. Turning it on only calls
	 * setKeyguardDisabled(false) and restores no password. enable is the KEYGUARD boolean from the
	 * bundle.
	 */
	private void applyKeyguardDisabled(Context ctx, Intent intent, boolean enable) {
		// setKeyguardDisabled needs API 23, so older devices get the failed code without any other
		// step.
		if(Build.VERSION.SDK_INT < 23) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			return;
		}
		// Success is set first. Every later failure branch overwrites it, so only a path that
		// reaches the end keeps RESULT_OK.
		if(isOrderedBroadcast())
			setResultCode(Activity.RESULT_OK);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		// From API 29 the confirmation screen below can only be started with the overlay
		// permission. The check runs before any device policy work, so nothing is changed when the
		// screen could not be shown.
		if(Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(ctx)) {
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.overlay_permission_needed));
			setResultWithExtras(intent, bundle, false);
			return;
		}
		// All keyguard calls need device ownership and an active admin. Each missing condition
		// shows its own notice and returns a different error message.
		if(devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
				PermissionErrors.showDeviceAdminError(ctx);
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
				setResultWithExtras(intent, bundle, false);
				return;
			}

			ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
			try {
				if(!enable) {
					KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);

					// Below API 26, resetPassword with a null password and no flags clears the
					// lock directly. A false return or any exception stops before the keyguard is
					// touched.
					if(Build.VERSION.SDK_INT < 26) {
						try {
							if(!devicePolicyManager.resetPassword(null, 0)) {
								setResult(false);
								return;
							}
						} catch(SecurityException ex) {
							PermissionErrors.showDeviceAdminError(ctx);
							setResult(false);
							return;
						} catch(Exception e) {
							Bundle bundle = new Bundle();
							bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
							setResultWithExtras(intent, bundle, false);
							return;
						}
					} else {
						// the reset token is derived from the device's ANDROID_ID
						String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
						try {
							// A null ANDROID_ID makes getBytes throw. The generic catch below
							// turns that into an error message, and the password is left alone.
							byte[] tokenData = androidId.getBytes();
							// SHA-256 always yields 32 bytes, and it is taken from a value that
							// stays the same for this app on this device, so each run rebuilds the
							// same token without storing it.
							MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
							byte[] digest = messageDigest.digest(tokenData);

							// The token is set only when none is active yet. Once the system has
							// accepted it, later runs skip straight to resetPasswordWithToken.
							if(!devicePolicyManager.isResetPasswordTokenActive(AdminReceiver.getAdminComponent(ctx))) {
								if(devicePolicyManager.setResetPasswordToken(AdminReceiver.getAdminComponent(ctx), digest)) {
									// On a secure device a newly set token stays inactive until
									// the user confirms their current credential. ConfirmActivity
									// is started for that, and this run fails. The next fire,
									// after confirming, finds the token active and goes on.
									if(km != null && km.isDeviceSecure()) {
										Intent confirmIntent = new Intent(ctx, ConfirmActivity.class);
										confirmIntent.putExtra("com.zenrotro.securetask.extra.TITLE", ctx.getString(R.string.password_token_title));
										confirmIntent.putExtra("com.zenrotro.securetask.extra.DESC", ctx.getString(R.string.password_token_msg));
										confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivityIfOverlayAllowed(ctx, confirmIntent);

										setResult(false);
										return;
									}
								} else {
									setResult(false);
									return;
								}
							}
							// With the active token, a null password clears the lock screen
							// credential. This must succeed before setKeyguardDisabled(true), or
							// the keyguard would still ask for the old password.
							if(!devicePolicyManager.resetPasswordWithToken(AdminReceiver.getAdminComponent(ctx), null, digest, 0)) {
								setResult(false);
								return;
							}
						} catch(SecurityException ex) {
							PermissionErrors.showDeviceAdminError(ctx);
							setResult(false);
							return;
						} catch(Exception ex) {
							Bundle bundle = new Bundle();
							bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ex.getMessage());
							setResultWithExtras(intent, bundle, false);
							return;
						}
					}
					// Reached only after the password was cleared on either API path. The outer
					// catch reports any exception from here as an error message.
					devicePolicyManager.setKeyguardDisabled(componentName, true);
				} else
					devicePolicyManager.setKeyguardDisabled(componentName, false);
			} catch(Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, bundle, false);
				return;
			}
			// The code set earlier was RESULT_OK; it is set again because the token path may have
			// run calls in between.
			if(isOrderedBroadcast())
				setResultCode(Activity.RESULT_OK);
		} else {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, bundle, false);
		}
	}

	/**
	 * Reboots the device through RebootService rather than here, so the work runs outside the
	 * short receiver lifetime. Needs API 24, device ownership and an active admin.
	 */
	private void rebootDevice(Context ctx, Intent intent) {
		if(Build.VERSION.SDK_INT < 24) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			return;
		}
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
				PermissionErrors.showDeviceAdminError(ctx);
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
				setResultWithExtras(intent, bundle, false);
				return;
			}
			Intent rebootIntent = new Intent(ctx, RebootService.class);

			// Only an ordered broadcast can wait for a later answer, so only then is the code set
			// to pending and the firing intent attached for RebootService to report back with.
			if(isOrderedBroadcast()) {
				setResultCode(RESULT_CODE_PENDING);
				rebootIntent.putExtra("com.zenrotro.securetask.extra.FEEDBACK", intent);
			}
			try {
				// If the service cannot be started, the pending code is replaced by the failed
				// code, so the sender is not left waiting.
				startServiceCompat(ctx, rebootIntent);
			} catch(Exception e) {
				if(isOrderedBroadcast())
					setResultCode(RESULT_CODE_FAILED);
			}
		} else {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, bundle, false);
		}
	}

	/**
	 * Returns the subscriber ID to filter network stats by, or null. Only TYPE_MOBILE gets an ID;
	 * every other connection type gives null, which asks for totals over all subscribers. From API
	 * 29 reading the ID needs device ownership, so without it the method also returns null instead
	 * of letting the call throw.
	 */
	private String getSubscriberIdForType(Context ctx, int type, TelephonyManager manager) {
		String subscriberId = null;

		switch(type) {
		case ConnectivityManager.TYPE_MOBILE:

			if(Build.VERSION.SDK_INT >= 29) {
				DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

				if(dpm == null)
					return null;
				if(!dpm.isDeviceOwnerApp(ctx.getPackageName()))
					return null;
			}

			subscriberId = manager.getSubscriberId();
			break;
		}
		return subscriberId;
	}

	/**
	 * Checks a value before a settings write. setting is the setting name, summary its current
	 * stored value (null when unset) and value the new text. Known switch settings accept only "0"
	 * or "1". location_mode accepts only the four LOCATION_MODE constants. low_power_trigger_level
	 * accepts 1 to 99. Any other setting just has to match the numeric-ness of its current value.
	 */
	private boolean isValidSettingValue(String setting, String summary, String value) {
		// Empty names and empty values are refused, so a write can never blank out a setting.
		if(TextUtils.isEmpty(setting) || TextUtils.isEmpty(value))
			return false;

		boolean isNumeric = SettingEntry.isNumeric(value);
		switch(setting) {
		case "mobile_data":
		case "low_power":
		case "show_touches":
		case "twilight_mode":
			if(!(value.equals("0") || value.equals("1")))
				return false;
			break;
		case "location_mode":
			try {
				// A value that is not an integer, such as "2.5", throws NumberFormatException and
				// is refused. The four accepted values are the Settings.Secure location mode
				// constants.
				int mode = Integer.parseInt(value);
				if(mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY &&
						mode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING &&
						mode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY &&
						mode != Settings.Secure.LOCATION_MODE_OFF)
					return false;
			} catch(NumberFormatException e) {
				return false;
			}
			break;
		case "low_power_trigger_level":
			try {
				int percentage = Integer.parseInt(value);
				// Example: "15" passes; "0" and "100" are refused because the bounds are 1 and 99.
				if(percentage <= 0 || percentage > 99)
					return false;
			} catch(NumberFormatException e) {
				return false;
			}
			break;
		default:
			// With no current value there is nothing to compare against, so any non-empty value is
			// accepted.
			if(summary == null)
				return true;

			// Example: a current value "60000" is numeric, so "abc" is refused while "30000"
			// passes. A current value "auto" accepts "manual" but refuses "5".
			boolean oldIsNumeric = SettingEntry.isNumeric(summary);
			if(oldIsNumeric != isNumeric)
				return false;
			break;
		}
		return true;
	}

	/**
	 * Changes the system locale through reflection on the hidden activity manager. This needs
	 * CHANGE_CONFIGURATION, which normal apps cannot hold, so the method first checks it and shows
	 * the secure-settings notice when it is missing. The LANG extra holds language tags. From API
	 * 24 a comma-separated list such as "en-US,fr-FR" becomes a LocaleList; below 24 one tag
	 * becomes a single Locale.
	 */
	private void applySystemLanguage(Context ctx, Intent intent, Bundle bundle) {
		if(ctx.checkCallingOrSelfPermission(Manifest.permission.CHANGE_CONFIGURATION) != PackageManager.PERMISSION_GRANTED) {
			PermissionErrors.showSecureSettingsError(ctx);
			setResult(false);
			return;
		}
		try {

			// getDefault is static, so it is invoked with the class object and the argument is
			// ignored. Any missing class, method or field throws, and the catch at the end turns
			// that into an error message.
			Class<?> c = Class.forName("android.app.ActivityManagerNative");
			Method getDefault = c.getMethod("getDefault");
			getDefault.setAccessible(true);
			Object am = getDefault.invoke(c);

			if(Build.VERSION.SDK_INT >= 24) {
				Configuration config = null;

				// On API 24 and 25 the configuration methods are looked up on
				// ActivityManagerNative. From 26 they are looked up on the runtime class of the
				// returned manager object.
				if(Build.VERSION.SDK_INT < 26) {
					Method getConfiguration = c.getMethod("getConfiguration");
					getConfiguration.setAccessible(true);
					config = (Configuration) getConfiguration.invoke(am);
				} else {
					Method getConfiguration = am.getClass().getMethod("getConfiguration");
					getConfiguration.setAccessible(true);
					config = (Configuration) getConfiguration.invoke(am);
				}
				Class<?> cconfig = config.getClass();
				// The userSetLocale field is set before updateConfiguration so the new
				// configuration carries it.
				Field f = cconfig.getField("userSetLocale");
				f.setBoolean(config, true);

				Method setLocales = cconfig.getMethod("setLocales", LocaleList.class);
				setLocales.setAccessible(true);
				// LocaleList.forLanguageTags splits the extra on commas, so the order of tags in
				// the extra becomes the locale priority order.
				setLocales.invoke(config, LocaleList.forLanguageTags(bundle.getString("com.zenrotro.securetask.extra.LANG")));

				if(Build.VERSION.SDK_INT < 26) {
					Method updateConfiguration = c.getMethod("updateConfiguration", Configuration.class);
					updateConfiguration.setAccessible(true);
					updateConfiguration.invoke(am, config);
				} else {
					Method updateConfiguration = am.getClass().getMethod("updateConfiguration", Configuration.class);
					updateConfiguration.setAccessible(true);
					updateConfiguration.invoke(am, config);
				}
				setResult(true);
			} else {
				Method getConfiguration = c.getMethod("getConfiguration");
				getConfiguration.setAccessible(true);
				Configuration config = (Configuration) getConfiguration.invoke(am);

				Class<?> cconfig = config.getClass();
				Field f = cconfig.getField("userSetLocale");
				f.setBoolean(config, true);
				Locale l;

				// A malformed tag makes Locale.Builder throw. It is caught here so the error
				// message names the bad tag, and the configuration is not touched.
				try {
					l = new Locale.Builder().setLanguageTag(bundle.getString("com.zenrotro.securetask.extra.LANG")).build();
				} catch(Exception e) {
					Bundle fbBundle = new Bundle();
					fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
					setResultWithExtras(intent, fbBundle, false);
					return;
				}

				config.locale = l;
				Method updateConfiguration = c.getMethod("updateConfiguration", Configuration.class);
				updateConfiguration.setAccessible(true);
				updateConfiguration.invoke(am, config);

				setResult(true);
			}
		} catch(Exception e) {
			e.printStackTrace();
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
			setResultWithExtras(intent, fbBundle, false);
		}
	}

	/**
	 * Starts an activity from the receiver context. It returns false only on API 29 or later
	 * without the overlay permission. An exception from startActivity is swallowed and the method
	 * still returns true, so callers cannot tell a failed launch from a successful one.
	 */
	private boolean startActivityIfOverlayAllowed(Context ctx, Intent intent) {
		if(Build.VERSION.SDK_INT >= 29) {
			if(!Settings.canDrawOverlays(ctx)) {
				return false;
			}
		}
		try {
			ctx.startActivity(intent);
		} catch(Exception ignored) {

		}
		return true;
	}

	/**
	 * Reads or writes one value in the system, secure or global settings table. TYPE 0 means read;
	 * any other value means write. NAME holds the table word and the setting name separated by a
	 * single space, for example "secure location_mode". The table word is matched ignoring case
	 * and mapped to 1 global, 2 secure, 3 system.
	 */
	private void applySettingsReadWrite(Context ctx, Intent intent, Bundle bundle) {
		int action = bundle.getInt("com.zenrotro.securetask.extra.TYPE");
		String settingsType = bundle.getString("com.zenrotro.securetask.extra.NAME");
		String varName = bundle.getString("com.zenrotro.securetask.extra.VAR_NAME");

		if(TextUtils.isEmpty(settingsType)) {
			setResult(false);
			return;
		}
		String[] parts = settingsType.split(" ");

		// A name with extra spaces, such as "system  screen_brightness" or "global a b", splits
		// into more than two parts and is refused.
		if(parts.length != 2) {
			setResult(false);
			return;
		}
		int type;
		if(parts[0].equalsIgnoreCase("system"))
			type = 3;
		else if(parts[0].equalsIgnoreCase("secure"))
			type = 2;
		else if(parts[0].equalsIgnoreCase("global"))
			type = 1;
		else {
			setResult(false);
			return;
		}
		String name = parts[1];

		if(action == 0) {
			String summary = null;

			// location_mode is always read through Settings.Secure.getInt, whatever table word was
			// given. If the read throws, the value stays null and is reported as the text "null".
			if(name.equals(Settings.Secure.LOCATION_MODE)) {
				try {
					int val = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);
					summary = Integer.toString(val);
				} catch(Exception ignored) { }
			} else {
				switch(type) {
				case 1:
					try {
						summary = Settings.Global.getString(ctx.getContentResolver(), name);
					} catch(Exception e) {
						setResult(false);
						return;
					}
					break;
				case 2:
					try {
						summary = Settings.Secure.getString(ctx.getContentResolver(), name);
					} catch(Exception e) {
						setResult(false);
						return;
					}
					break;
				case 3:
					try {
						summary = Settings.System.getString(ctx.getContentResolver(), name);
					} catch(Exception e) {
						setResult(false);
						return;
					}
					break;
				}
			}
			// A missing setting is reported as the four-letter text "null", so the output variable
			// is always set even when the setting does not exist.
			if(summary == null)
				summary = "null";

			Bundle fbBundle = new Bundle();
			// VAR_NAME chooses the output variable. "brightness" is returned under "%brightness";
			// with no name the default key "%stsettingvalue" is used.
			if(TextUtils.isEmpty(varName))
				fbBundle.putString("%stsettingvalue", summary);
			else
				fbBundle.putString("%" + varName, summary);
			setResultWithExtras(intent, fbBundle, true);
		} else {
			boolean err = false;

			// Both the WRITE_SETTINGS grant and WRITE_SECURE_SETTINGS are required whatever the
			// target table is. Both checks run before returning, so a user missing both sees both
			// notices in one run.
			if(!Settings.System.canWrite(ctx)) {
				PermissionErrors.showPermissionError(ctx);
				err = true;
			}
			if(ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
				PermissionErrors.showSecureSettingsError(ctx);
				err = true;
			}
			if(err) {
				setResult(false);
				return;
			}
			try {
				String value = bundle.getString("com.zenrotro.securetask.extra.VALUE");
				switch(type) {
				case 1: {
					// The current value is read first so isValidSettingValue can compare the new
					// value's type against it. A put that returns false makes the result false.
					String summary = Settings.Global.getString(ctx.getContentResolver(), name);
					if(isValidSettingValue(name, summary, value))
						setResult(Settings.Global.putString(ctx.getContentResolver(), name, value));
					else {
						Bundle fbBundle = new Bundle();
						fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.rw_setting_error));
						setResultWithExtras(intent, fbBundle, false);
					}
					break;
				}
				case 2: {
					String summary = Settings.Secure.getString(ctx.getContentResolver(), name);
					if(isValidSettingValue(name, summary, value))
						setResult(Settings.Secure.putString(ctx.getContentResolver(), name, value));
					else {
						Bundle fbBundle = new Bundle();
						fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.rw_setting_error));
						setResultWithExtras(intent, fbBundle, false);
					}
					break;
				}
				case 3: {
					String summary = Settings.System.getString(ctx.getContentResolver(), name);
					if(isValidSettingValue(name, summary, value))
						setResult(Settings.System.putString(ctx.getContentResolver(), name, value));
					else {
						Bundle fbBundle = new Bundle();
						fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.rw_setting_error));
						setResultWithExtras(intent, fbBundle, false);
					}
					break;
				}
				// This branch cannot be reached because type was limited to 1 to 3 above, but it
				// keeps the switch complete.
				default:
					setResult(false);
					return;
				}
			} catch(Exception e) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
			}
		}
	}

	/**
	 * TYPE 0 reports keyguard state; any other TYPE sets the device owner lock screen message.
	 * onReceive calls this only for ordered broadcasts, so the result code may be set directly
	 * here.
	 */
	private void applyScreenLockInfo(Context ctx, Intent intent, Bundle bundle) {
		int act = bundle.getInt("com.zenrotro.securetask.extra.TYPE", 0);

		if(act == 0) {
			KeyguardManager km;
			if((km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)) == null) {
				setResult(false);
				return;
			}
			setResultCode(Activity.RESULT_OK);

			// The three booleans are added only when the firing intent asks for feedback.
			// Otherwise the result is just RESULT_OK.
			if(FeedbackSender.isFeedbackRequested(intent.getExtras())) {
				Bundle extras = new Bundle();

				// inKeyguardRestrictedInputMode is added only on API 28 and later; on older
				// devices "%stkeyguardshown" is absent from the result.
				if(Build.VERSION.SDK_INT >= 28)
					extras.putString("%stkeyguardshown", Boolean.toString(km.inKeyguardRestrictedInputMode()));
				extras.putString("%stscreenlocked", Boolean.toString(km.isKeyguardLocked()));
				extras.putString("%stkeyguardsecure", Boolean.toString(km.isKeyguardSecure()));
				FeedbackHelper.putResultExtras(getResultExtras(true), extras);
			}
		} else {
			if(Build.VERSION.SDK_INT < 24) {
				setResult(false);
				return;
			}
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

			if(devicePolicyManager == null) {
				setResult(false);
				return;
			}
			if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
				PermissionErrors.showDeviceOwnerError(ctx);
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
			if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
				PermissionErrors.showDeviceAdminError(ctx);
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
			// A null or empty MSG is passed on unchanged to the device policy call.
			String lockMsg = bundle.getString("com.zenrotro.securetask.extra.MSG");
			try {
				devicePolicyManager.setDeviceOwnerLockScreenInfo(AdminReceiver.getAdminComponent(ctx), lockMsg);
			} catch(Exception e) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
			}
		}
	}

	/**
	 * Runs one package operation for a device owner. TYPE picks it: 0 suspend, 1 uninstall block,
	 * 2 suspend then resume, 3 hide, 4 install, 5 uninstall, 6 clear data, 7 metered-data block, 8
	 * hide then show. ENABLED is the action: 3 query, 2 invert, 0 turn the restriction on, 1 turn
	 * it off. PKG is the target package.
	 */
	private void applyPackageManagement(Context ctx, Intent intent, Bundle bundle) {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		int opType = bundle.getInt("com.zenrotro.securetask.extra.TYPE");
		int action = bundle.getInt("com.zenrotro.securetask.extra.ENABLED", 1);
		// The empty default keeps the startsWith check below from throwing when PKG is missing.
		String pkgName = bundle.getString("com.zenrotro.securetask.extra.PKG", "");

		// these operations are refused for this app and for Tasker
		if((ctx.getPackageName().equalsIgnoreCase(pkgName) || pkgName.startsWith("net.dinglisch.android.tasker")) &&
				(opType == 0 || opType == 2 ||
				 opType == 8 || opType == 5)) {
			setResult(false);
			return;
		}

		try {
			switch(opType) {
			case 0:
				if(Build.VERSION.SDK_INT < 24) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
					return;
				}
				ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
				boolean isSuspended;

				try {
					// An unknown package is a plain failure; a SecurityException is reported with
					// its message so the user sees why.
					isSuspended = devicePolicyManager.isPackageSuspended(componentName, pkgName);
				} catch(SecurityException ex) {
					Bundle fbBundle = new Bundle();
					fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ex.getMessage());
					setResultWithExtras(intent, fbBundle, false);
					return;
				} catch(PackageManager.NameNotFoundException ex) {
					setResult(false);
					return;
				}
				if(action == 3) {
					Bundle fbBundle = new Bundle();
					fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isSuspended));
					setResultWithExtras(intent, fbBundle, true);
					return;
				} else if(action == 2) {
					// setPackagesSuspended returns the packages it could not change, so an empty
					// array means success. Example: suspended now and action 2 asks for false and
					// resumes it.
					if(devicePolicyManager.setPackagesSuspended(componentName, new String[]{pkgName}, !isSuspended).length > 0)
						setResult(false);
					else
						setResult(true);
					return;
				} else if(action == 0 && isSuspended) {
					setResult(true);
					return;
				}
				if(devicePolicyManager.setPackagesSuspended(AdminReceiver.getAdminComponent(ctx), new String[]{pkgName}, action == 0).length > 0)
					setResult(false);
				else
					setResult(true);
				break;
			case 3:
				componentName = AdminReceiver.getAdminComponent(ctx);
				// Same action codes as suspension. Action 0 hides the app, 1 unhides it and 2
				// flips the current hidden state.
				boolean isHidden = devicePolicyManager.isApplicationHidden(componentName, pkgName);
				if(action == 3) {
					Bundle fbBundle = new Bundle();
					fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isHidden));
					setResultWithExtras(intent, fbBundle, true);
				} else if(action == 2) {
					boolean res = devicePolicyManager.setApplicationHidden(componentName, pkgName, !isHidden);
					// the returned value is only trusted from API 23 on
					if(Build.VERSION.SDK_INT < 23)
						res = true;
					setResult(res);
				} else {
					if(isHidden && action == 0) {
						setResult(true);
						return;
					}
					boolean res = devicePolicyManager.setApplicationHidden(componentName, pkgName, action == 0);
					// the returned value is only trusted from API 23 on
					if(Build.VERSION.SDK_INT < 23)
						res = true;
					setResult(res);
				}
				break;
			case 1:
				componentName = AdminReceiver.getAdminComponent(ctx);
				// setUninstallBlocked returns nothing, so success is reported whenever no
				// exception was thrown. Action 0 blocks uninstalling, 1 allows it.
				boolean isBlocked = devicePolicyManager.isUninstallBlocked(componentName, pkgName);
				if(action == 3) {
					Bundle fbBundle = new Bundle();
					fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isBlocked));
					setResultWithExtras(intent, fbBundle, true);
					return;
				} else if(action == 2)
					devicePolicyManager.setUninstallBlocked(componentName, pkgName, !isBlocked);
				else {
					if(action == 0 && isBlocked) {
						setResult(true);
						return;
					}
					devicePolicyManager.setUninstallBlocked(AdminReceiver.getAdminComponent(ctx), pkgName, action == 0);
				}
				setResult(true);
				break;
			case 2:
				if(Build.VERSION.SDK_INT < 24) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
					return;
				}
				// suspend and resume the package, unless it is already suspended
				try {
					if(devicePolicyManager.isPackageSuspended(AdminReceiver.getAdminComponent(ctx), pkgName)) {
						setResult(true);
						return;
					}
				} catch(PackageManager.NameNotFoundException ex) {
					setResult(false);
					return;
				}
				// Suspending and then unsuspending at once is what this operation does. Either
				// call failing reports false; if the second fails, the package stays suspended.
				if(devicePolicyManager.setPackagesSuspended(AdminReceiver.getAdminComponent(ctx), new String[]{pkgName}, true).length > 0) {
					setResult(false);
					return;
				}
				if(devicePolicyManager.setPackagesSuspended(AdminReceiver.getAdminComponent(ctx), new String[]{pkgName}, false).length > 0) {
					setResult(false);
					return;
				}
				setResult(true);
				break;
			case 6:
				if(Build.VERSION.SDK_INT < 28) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
					return;
				}
				// Clearing data, installing and uninstalling run in HelperService. The result
				// stays pending until it answers, and becomes failed if the service cannot start.
				if(isOrderedBroadcast())
					setResultCode(RESULT_CODE_PENDING);
				try {
					startServiceCompat(ctx, HelperService.clearDataCacheIntent(ctx, intent, bundle));
				} catch(Exception e) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
				}
				break;
			case 7:
				if(Build.VERSION.SDK_INT < 28) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
					return;
				}
				componentName = AdminReceiver.getAdminComponent(ctx);
				// The list is changed in place and written back whole, so the other packages in it
				// are kept. setMeteredDataDisabledPackages returns the packages it could not
				// apply, so success means the target is not in that returned list.
				List<String> ls = devicePolicyManager.getMeteredDataDisabledPackages(componentName);
				boolean has = ls.contains(pkgName);

				if(action == 3) {
					Bundle fbBundle = new Bundle();
					fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(has));
					setResultWithExtras(intent, fbBundle, true);
				} else if(action == 2) {
					// Toggle example: the list is [a, b] and pkgName is b, so b is removed and [a]
					// is written; an empty returned list then gives success.
					if(has)
						ls.remove(pkgName);
					else
						ls.add(pkgName);
					ls = devicePolicyManager.setMeteredDataDisabledPackages(componentName, ls);
					setResult(!ls.contains(pkgName));
				} else {
					// Action 0 adds the package, which blocks its metered data. Action 1 removes
					// it. Either is skipped with success when the list already matches.
					if(action == 0) {
						if(has) {
							setResult(true);
							return;
						} else
							ls.add(pkgName);
					} else if(action == 1) {
						if(!has) {
							setResult(true);
							return;
						} else
							ls.remove(pkgName);
					}
					ls = devicePolicyManager.setMeteredDataDisabledPackages(componentName, ls);
					setResult(!ls.contains(pkgName));
				}
				break;
			case 4:
				if(Build.VERSION.SDK_INT < 23) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
					return;
				}
				if(isOrderedBroadcast())
					setResultCode(RESULT_CODE_PENDING);
				// PATH is the package file given to the install service together with the package
				// name.
				String path = bundle.getString("com.zenrotro.securetask.extra.PATH");
				try {
					startServiceCompat(ctx, HelperService.installIntent(ctx, intent, path, pkgName));
				} catch(Exception e) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
				}
				break;
			case 5:
				if(Build.VERSION.SDK_INT < 23) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
					return;
				}
				if(isOrderedBroadcast())
					setResultCode(RESULT_CODE_PENDING);
				try {
					startServiceCompat(ctx, HelperService.uninstallIntent(ctx, intent, pkgName));
				} catch(Exception e) {
					if(isOrderedBroadcast())
						setResultCode(RESULT_CODE_FAILED);
				}
				break;
			case 8:
				// hide and show the application again, unless it is already hidden
				if(devicePolicyManager.isApplicationHidden(AdminReceiver.getAdminComponent(ctx), pkgName)) {
					setResult(true);
					return;
				}
				// Below API 23 the boolean returned by setApplicationHidden is ignored, as in case
				// 3, so only exceptions can fail there.
				boolean hideResult = devicePolicyManager.setApplicationHidden(AdminReceiver.getAdminComponent(ctx), pkgName, true);
				if(Build.VERSION.SDK_INT >= 23 && !hideResult) {
					setResult(false);
					return;
				}
				boolean showResult = devicePolicyManager.setApplicationHidden(AdminReceiver.getAdminComponent(ctx), pkgName, false);
				if(Build.VERSION.SDK_INT >= 23 && !showResult) {
					setResult(false);
					return;
				}
				setResult(true);
				break;
			}
		} catch(Exception e) {
			// Unexpected exceptions from any operation end here. They are reported only for
			// ordered broadcasts, since only those carry a result back.
			if(isOrderedBroadcast()) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
			}
		}
	}

	/**
	 * Manages what crosses between the work profile and the parent profile. TYPE picks the
	 * feature: 1 caller ID, 2 calendar, 3 contacts search, 4 share intents, 5 notification
	 * listeners. The action code is read from the PKG key as an integer, default 3. For the
	 * boolean features, 3 reports whether the feature is allowed, 2 inverts it, 1 disables it and
	 * 0 enables it.
	 */
	private void applyCrossProfilePolicy(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 24) {
			setResult(false);
			return;
		}
		int opType = bundle.getInt("com.zenrotro.securetask.extra.TYPE", 1);
		int action = bundle.getInt("com.zenrotro.securetask.extra.PKG", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);

		switch(opType) {
		case 1: {
			boolean isDisabled = devicePolicyManager.getCrossProfileCallerIdDisabled(componentName);

			if(action == 3) {
				Bundle fbBundle = new Bundle();
				// The stored flag means "disabled", so the status is negated to say "enabled".
				// Example: disabled true gives "false".
				fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(!isDisabled));
				setResultWithExtras(intent, fbBundle, true);
			} else if(action == 2) {
				devicePolicyManager.setCrossProfileCallerIdDisabled(componentName, !isDisabled);
				setResult(true);
			} else {
				// Action 1 when already disabled is a no-op success. Action 0 passes false and
				// re-enables, even when it is already enabled.
				if(isDisabled && action == 1) {
					setResult(true);
					return;
				}
				devicePolicyManager.setCrossProfileCallerIdDisabled(componentName, action == 1);
				setResult(true);
			}
			break;
		}
		case 3: {
			boolean isDisabled = devicePolicyManager.getCrossProfileContactsSearchDisabled(componentName);

			if(action == 3) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(!isDisabled));
				setResultWithExtras(intent, fbBundle, true);
			} else if(action == 2) {
				devicePolicyManager.setCrossProfileContactsSearchDisabled(componentName, !isDisabled);
				setResult(true);
			} else {
				if(isDisabled && action == 1) {
					setResult(true);
					return;
				}
				devicePolicyManager.setCrossProfileContactsSearchDisabled(componentName, action == 1);
				setResult(true);
			}
			break;
		}
		case 5: {
			if(Build.VERSION.SDK_INT >= 26) {
				// A null permitted list means every listener is allowed, and an empty list means
				// none is allowed. Query reports "true" only for null, and toggling swaps between
				// null and an empty list.
				List<String> allowed = devicePolicyManager.getPermittedCrossProfileNotificationListeners(componentName);
				if(action == 3) {
					Bundle fbBundle = new Bundle();
					if(allowed == null)
						fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(true));
					else
						fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(false));
					setResultWithExtras(intent, fbBundle, true);
				} else if(action == 2) {
					if(allowed == null)
						devicePolicyManager.setPermittedCrossProfileNotificationListeners(componentName, new ArrayList<>());
					else
						devicePolicyManager.setPermittedCrossProfileNotificationListeners(componentName, null);
					setResult(true);
				} else {
					// Action 1 narrows to an empty list and action 0 restores null. Each is
					// skipped with success when the list is already in that state.
					if(allowed != null && action == 1) {
						setResult(true);
						return;
					} else if(allowed == null && action == 0) {
						setResult(true);
						return;
					}
					if(action == 0)
						devicePolicyManager.setPermittedCrossProfileNotificationListeners(componentName, null);
					else
						devicePolicyManager.setPermittedCrossProfileNotificationListeners(componentName, new ArrayList<>());
					setResult(true);
				}
			} else
				setResult(false);
			break;
		}
		case 2: {
			if(Build.VERSION.SDK_INT >= 29) {
				// Calendar packages follow the same null-means-all, empty-means-none rule as
				// notification listeners. This needs API 29; older devices fail.
				Set<String> allowed = devicePolicyManager.getCrossProfileCalendarPackages(componentName);
				if(action == 3) {
					Bundle fbBundle = new Bundle();
					if(allowed == null)
						fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(true));
					else
						fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(false));
					setResultWithExtras(intent, fbBundle, true);
				} else if(action == 2) {
					if(allowed == null)
						devicePolicyManager.setCrossProfileCalendarPackages(componentName, new HashSet<>());
					else
						devicePolicyManager.setCrossProfileCalendarPackages(componentName, null);
					setResult(true);
				} else {
					if(allowed != null && action == 1) {
						setResult(true);
						return;
					} else if(allowed == null && action == 0) {
						setResult(true);
						return;
					}
					if(action == 0)
						devicePolicyManager.setCrossProfileCalendarPackages(componentName, null);
					else
						devicePolicyManager.setCrossProfileCalendarPackages(componentName, new HashSet<>());
					setResult(true);
				}
			} else
				setResult(false);
			break;
		}
		case 4: {
			if(action == 0) {
				try {
					// Action 0 lets ACTION_SEND for any MIME type pass in both directions between
					// the profiles. Action 1 removes every filter this admin added, not only this
					// one.
					IntentFilter mime = new IntentFilter(Intent.ACTION_SEND);
					mime.addDataType("*/*");
					devicePolicyManager.addCrossProfileIntentFilter(componentName, mime, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT | DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
				} catch(IntentFilter.MalformedMimeTypeException ignored) { }
				setResult(true);
			} else if(action == 1)
				devicePolicyManager.clearCrossProfileIntentFilters(componentName);
			else
				setResult(false);
			break;
		}
		}
	}

	/**
	 * Reads, clears or sets the system update policy as device owner. ACTION 3 reports the current
	 * policy type as a localized string, ACTION 1 removes the policy, and any other value sets the
	 * type given in UPDATE_POLICY.
	 */
	private void applySystemUpdatePolicy(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 23) {
			setResult(false);
			return;
		}
		int action = bundle.getInt("com.zenrotro.securetask.extra.ACTION", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		SystemUpdatePolicy systemUpdatePolicy = devicePolicyManager.getSystemUpdatePolicy();

		if(action == 3) {
			Bundle fbBundle = new Bundle();
			// With no policy a localized text is reported. A policy type not in the switch leaves
			// the status key unset, but the result is still success.
			if(systemUpdatePolicy == null)
				fbBundle.putString(EXTRA_STATUS_STRING, ctx.getString(R.string.system_no_policy));
			else {
				switch(systemUpdatePolicy.getPolicyType()) {
				case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
					fbBundle.putString(EXTRA_STATUS_STRING, ctx.getString(R.string.system_update_auto));
					break;
				case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
					fbBundle.putString(EXTRA_STATUS_STRING, ctx.getString(R.string.system_update_windowed));
					break;
				case SystemUpdatePolicy.TYPE_POSTPONE:
					fbBundle.putString(EXTRA_STATUS_STRING, ctx.getString(R.string.system_update_postponed));
					break;
				}
			}
			setResultWithExtras(intent, fbBundle, true);
		} else if(action == 1) {
			try {
				devicePolicyManager.setSystemUpdatePolicy(componentName, null);
			} catch(Exception e) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
			setResult(true);
		} else {
			try {
				int updateType = bundle.getInt("com.zenrotro.securetask.extra.UPDATE_POLICY", SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC);
				switch(updateType) {
				case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
					devicePolicyManager.setSystemUpdatePolicy(componentName, SystemUpdatePolicy.createAutomaticInstallPolicy());
					break;
				case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED: {
					String start = bundle.getString("com.zenrotro.securetask.extra.START_UPDATE");
					String end = bundle.getString("com.zenrotro.securetask.extra.END_UPDATE");
					// START_UPDATE and END_UPDATE are decimal strings of minutes after midnight,
					// for example "120" and "240" for a 02:00–04:00 window. A missing or
					// non-numeric value throws inside the try and is reported with the exception
					// message.
					devicePolicyManager.setSystemUpdatePolicy(componentName, SystemUpdatePolicy.createWindowedInstallPolicy(Integer.parseInt(start), Integer.parseInt(end)));
					break;
				}
				case SystemUpdatePolicy.TYPE_POSTPONE:
					devicePolicyManager.setSystemUpdatePolicy(componentName, SystemUpdatePolicy.createPostponeInstallPolicy());
					break;
				}
			} catch(Exception e) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
			setResult(true);
		}
	}

	/**
	 * Controls device owner APN overrides. APN_TYPE 0 works on the global override switch.
	 * APN_TYPE 1 works on one stored override APN found by its entry name. APN_ACTION uses 3 for
	 * query, 2 for invert, 0 for enable and 1 for disable.
	 */
	private void applyApnOverride(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 23) {
			setResult(false);
			return;
		}
		int action = bundle.getInt("com.zenrotro.securetask.extra.APN_ACTION", 3);
		int type = bundle.getInt("com.zenrotro.securetask.extra.APN_TYPE", 0);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);

		if(type == 0) {
			boolean isOverrideApnEnabled = devicePolicyManager.isOverrideApnEnabled(componentName);

			if(action == 3) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isOverrideApnEnabled));
				setResultWithExtras(intent, fbBundle, true);
			} else if(action == 2) {
				// Overrides are switched on only when at least one override APN exists; otherwise
				// a localized error is returned and nothing changes. Switching off needs no such
				// check.
				if(!isOverrideApnEnabled) {
					List<ApnSetting> apns = devicePolicyManager.getOverrideApns(componentName);

					if(apns == null || apns.isEmpty()) {
						Bundle fbBundle = new Bundle();
						fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_apn_created));
						setResultWithExtras(intent, fbBundle, false);
						return;
					}
				}
				devicePolicyManager.setOverrideApnsEnabled(componentName, !isOverrideApnEnabled);
				setResult(true);
			} else {
				if(isOverrideApnEnabled && action == 0) {
					setResult(true);
					return;
				}
				if(!isOverrideApnEnabled) {
					List<ApnSetting> apns = devicePolicyManager.getOverrideApns(componentName);

					if(apns == null || apns.isEmpty()) {
						Bundle fbBundle = new Bundle();
						fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_apn_created));
						setResultWithExtras(intent, fbBundle, false);
						return;
					}
				}
				devicePolicyManager.setOverrideApnsEnabled(componentName, action == 0);
				setResult(true);
			}
		} else if(type == 1) {
			String name = bundle.getString("com.zenrotro.securetask.extra.APN_NAME");

			if(TextUtils.isEmpty(name))
				setResult(false);
			else {
				List<ApnSetting> apns = devicePolicyManager.getOverrideApns(componentName);
				ApnSetting foundApn = null;
				// Names are compared ignoring case, and the first match wins when several APNs
				// share a name.
				for(ApnSetting apn : apns)
					if(apn.getEntryName().equalsIgnoreCase(name)) {
						foundApn = apn;
						break;
					}
				if(foundApn == null) {
					setResult(false);
					return;
				}
				boolean isEnabled = foundApn.isEnabled();
				if(action == 3) {
					Bundle fbBundle = new Bundle();
					fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isEnabled));
					setResultWithExtras(intent, fbBundle, true);
				} else if(action == 2) {
					// The APN is removed and re-added as a copy with its enabled flag changed,
					// rather than updated in place. The copy is made from the APN object that was
					// just found.
					devicePolicyManager.removeOverrideApn(componentName, foundApn.getId());
					devicePolicyManager.addOverrideApn(componentName, ApnSettingUtils.copyWithCarrierEnabled(foundApn, !isEnabled));
					setResult(true);
				} else {
					if(isEnabled && action == 0) {
						setResult(true);
						return;
					}
					devicePolicyManager.removeOverrideApn(componentName, foundApn.getId());
					devicePolicyManager.addOverrideApn(componentName, ApnSettingUtils.copyWithCarrierEnabled(foundApn, action == 0));
					setResult(true);
				}
			}
		}
	}

	/**
	 * Shows or hides the status bar as device owner. The STATUS_BAR extra is true for visible and
	 * defaults to true, so a missing extra re-enables the bar.
	 */
	private void applyStatusBar(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 23) {
			setResult(false);
			return;
		}
		boolean visible = bundle.getBoolean("com.zenrotro.securetask.extra.STATUS_BAR", true);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		try {
			// setStatusBarDisabled returns false when the system refuses the change, and that is
			// reported as failure just as an exception is.
			if(!devicePolicyManager.setStatusBarDisabled(componentName, !visible)) {
				setResult(false);
				return;
			}
		} catch(Exception e) {
			setResult(false);
			return;
		}
		setResult(true);
	}

	/**
	 * Lists, adds or clears user restrictions as device owner. ACTION 3 returns the names of the
	 * current restrictions; 0 adds and 1 clears each name in a comma-separated RESTRICTIONS
	 * string.
	 */
	private void applyUserRestrictions(Context ctx, Intent intent, Bundle bundle) {
		int action = bundle.getInt("com.zenrotro.securetask.extra.ACTION", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);

		if(action == 3) {
			Bundle fbBundle = new Bundle();
			BaseBundle restrictions;
			UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);

			// The UserManager view is used when available. DevicePolicyManager's own list needs
			// API 24, so older devices without a UserManager fail.
			if(um != null)
				restrictions = um.getUserRestrictions();
			else {
				if(Build.VERSION.SDK_INT >= 24)
					restrictions = devicePolicyManager.getUserRestrictions(componentName);
				else {
					setResult(false);
					return;
				}
			}
			// Every key in the restriction bundle is reported, as a string list instead of the
			// usual single string under the status key.
			fbBundle.putStringArrayList(EXTRA_STATUS_STRING, new ArrayList<>(restrictions.keySet()));
			setResultWithExtras(intent, fbBundle, true);
		} else {
			String restrictionList = bundle.getString("com.zenrotro.securetask.extra.RESTRICTIONS", "");
			// TextUtils.split on an empty string returns an empty array. Example:
			// "no_sms,no_usb_file_transfer" gives two names. Spaces are kept, so a name after ", "
			// carries a leading space.
			String[] restrictions = TextUtils.split(restrictionList, ",");
			try {
				switch(action) {
				// An ACTION other than 0, 1 or 3 matches no case and still reports success without
				// changing anything.
				case 1:
					for(String restriction : restrictions)
						devicePolicyManager.clearUserRestriction(componentName, restriction);
					break;
				case 0:
					for(String restriction : restrictions)
						devicePolicyManager.addUserRestriction(componentName, restriction);
					break;
				}
			} catch(Exception e) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
			setResult(true);
		}
	}

	/**
	 * Reads or sets global private DNS as device owner on API 29 and later. ACTION 0 switches to
	 * opportunistic mode here, ACTION 1 hands a manual hostname setup to HelperService, and ACTION
	 * 2 reports the current mode and host.
	 */
	private void applyPrivateDns(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 29) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			return;
		}
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(componentName)) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		int mode = bundle.getInt("com.zenrotro.securetask.extra.ACTION", 1);
		if(mode == 0) {
			devicePolicyManager.setGlobalPrivateDnsModeOpportunistic(componentName);
		} else if(mode == 1) {
			// Manual mode goes through the helper service and the result stays pending until it
			// reports. If the service cannot be started, the result becomes failed.
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_PENDING);
			try {
				startServiceCompat(ctx, HelperService.dnsManualIntent(ctx, intent, bundle));
			} catch(Exception e) {
				if(isOrderedBroadcast())
					setResultCode(RESULT_CODE_FAILED);
			}
		} else if(mode == 2) {
			int dnsMode = devicePolicyManager.getGlobalPrivateDnsMode(componentName);
			String host = devicePolicyManager.getGlobalPrivateDnsHost(componentName);
			Bundle fbBundle = new Bundle();
			// The host key is added only when a host is set. Example: mode provider-hostname with
			// host "dns.example" gives "%stmode"="manual" and "%sthost"="dns.example".
			if(!TextUtils.isEmpty(host))
				fbBundle.putString("%sthost", host);

			switch(dnsMode) {
			case DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC:
				fbBundle.putString("%stmode", "auto");
				break;
			case DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME:
				fbBundle.putString("%stmode", "manual");
				break;
			case DevicePolicyManager.PRIVATE_DNS_MODE_OFF:
				fbBundle.putString("%stmode", "off");
				break;
			case DevicePolicyManager.PRIVATE_DNS_MODE_UNKNOWN:
				fbBundle.putString("%stmode", "unknown");
				break;
			}
			setResultWithExtras(intent, fbBundle, true);
		}
	}

	/**
	 * Collects device and SIM identifiers into feedback variables. It needs READ_PHONE_STATE, and
	 * from API 24 also device ownership and an active admin. API 26 and later use IMEI and MEID
	 * calls; API 23–25 use getDeviceId and report it under the IMEI key. The Wi-Fi MAC is added
	 * from API 24.
	 */
	private void collectDeviceIdentifiers(Context ctx, Intent intent) {
		int sdkVersion = Build.VERSION.SDK_INT;
		if(sdkVersion < 23) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			return;
		}
		Bundle bundle = new Bundle();

		if(!PermissionHelper.checkPermissions(ctx, new String[]{ Manifest.permission.READ_PHONE_STATE },
				R.string.read_phone_state_required)) {
			bundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.invalid_input));
			setResultWithExtras(intent, bundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		// On API 23 the owner and admin checks are skipped, and only the phone-state permission
		// guards the reads.
		if(sdkVersion >= 24) {
			if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
				PermissionErrors.showDeviceOwnerError(ctx);
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
			if(!devicePolicyManager.isAdminActive(componentName)) {
				PermissionErrors.showDeviceAdminError(ctx);
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
		}
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager == null) {
			setResult(false);
			return;
		}
		SubscriptionManager subscriptionManager = null;

		try {
			subscriptionManager = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			if(Build.VERSION.SDK_INT >= 26) {
				ArrayList<String> imei = new ArrayList<>();
				ArrayList<String> meid = new ArrayList<>();
				ArrayList<String> simSerials = new ArrayList<>();
				ArrayList<String> numbers = new ArrayList<>();

				// With more than one modem slot, each active subscription is read by its SIM slot
				// index. Every value found is added to a list, so an empty or partly filled SIM
				// still gives lists.
				if(subscriptionManager != null && telephonyManager.getPhoneCount() > 1) {
					List<SubscriptionInfo> subs = subscriptionManager.getActiveSubscriptionInfoList();
					for(int i = 0 ; i < subs.size() ; i++) {
						SubscriptionInfo si = subs.get(i);
						String s = telephonyManager.getImei(si.getSimSlotIndex());
						if(s != null)
							imei.add(s);
						s = telephonyManager.getMeid(si.getSimSlotIndex());
						if(s != null)
							meid.add(s);
						s = si.getIccId();
						if(s != null)
							simSerials.add(s);
						s = si.getNumber();
						if(s != null)
							numbers.add(s);
					}
					bundle.putStringArrayList("%stimei", imei);
					bundle.putStringArrayList("%stmeid", meid);
					bundle.putStringArrayList("%stsimserial", simSerials);
					bundle.putStringArrayList("%stnumber", numbers);
				} else {
					String imeiStr = null, meidStr = null, simSerial = null, number = null;
					if((imeiStr = telephonyManager.getImei()) != null)
						imei.add(imeiStr);
					if((meidStr = telephonyManager.getMeid()) != null)
						meid.add(meidStr);
					if((simSerial = telephonyManager.getSimSerialNumber()) != null)
						simSerials.add(simSerial);
					if((number = telephonyManager.getLine1Number()) != null)
						numbers.add(number);
					// The value type follows the phone count. Multi-slot phones without a
					// SubscriptionManager still get one-element lists, while single-slot phones
					// get plain strings that may be null.
					if(telephonyManager.getPhoneCount() > 1) {
						bundle.putStringArrayList("%stimei", imei);
						bundle.putStringArrayList("%stmeid", meid);
						bundle.putStringArrayList("%stsimserial", simSerials);
						bundle.putStringArrayList("%stnumber", numbers);
					} else {
						bundle.putString("%stimei", imeiStr);
						bundle.putString("%stmeid", meidStr);
						bundle.putString("%stsimserial", simSerial);
						bundle.putString("%stnumber", number);
					}
				}
			} else {
				// Same per-subscription walk for API 23–25, with getDeviceId taking the place of
				// IMEI and MEID; no MEID key is reported on these levels.
				if(subscriptionManager != null && telephonyManager.getPhoneCount() > 1) {
					ArrayList<String> deviceIds = new ArrayList<>();
					ArrayList<String> simSerials = new ArrayList<>();
					ArrayList<String> numbers = new ArrayList<>();
					List<SubscriptionInfo> subs = subscriptionManager.getActiveSubscriptionInfoList();
					for(int i = 0 ; i < subs.size() ; i++) {
						SubscriptionInfo si = subs.get(i);
						String s = telephonyManager.getDeviceId(si.getSimSlotIndex());
						if(s != null)
							deviceIds.add(s);
						s = si.getIccId();
						if(s != null)
							simSerials.add(s);
						s = si.getNumber();
						if(s != null)
							numbers.add(s);
					}
					bundle.putStringArrayList("%stimei", deviceIds);
					bundle.putStringArrayList("%stsimserial", simSerials);
					bundle.putStringArrayList("%stnumber", numbers);
				} else {
					String deviceId = null, number = null, simSerial = null;
					ArrayList<String> deviceIds = new ArrayList<>();
					ArrayList<String> simSerials = new ArrayList<>();
					ArrayList<String> numbers = new ArrayList<>();
					if((deviceId = telephonyManager.getDeviceId()) != null)
						deviceIds.add(deviceId);
					if((simSerial = telephonyManager.getSimSerialNumber()) != null)
						simSerials.add(simSerial);
					if((number = telephonyManager.getLine1Number()) != null)
						numbers.add(number);
					if(telephonyManager.getPhoneCount() > 1) {
						bundle.putStringArrayList("%stimei", deviceIds);
						bundle.putStringArrayList("%stsimserial", simSerials);
						bundle.putStringArrayList("%stnumber", numbers);
					} else {
						bundle.putString("%stimei", deviceId);
						bundle.putString("%stsimserial", simSerial);
						bundle.putString("%stnumber", number);

					}
				}
			}
			if(Build.VERSION.SDK_INT >= 24) {
				// getWifiMacAddress is a device owner call. A null address leaves the key out
				// instead of failing.
				String wifiMAC = devicePolicyManager.getWifiMacAddress(componentName);
				if(wifiMAC != null)
					bundle.putString("%stwifimac", wifiMAC);
			}
		} catch(Exception e) {
			setResult(false);
			return;
		}
		setResultWithExtras(intent, bundle, true);
	}

    /**
     * Reports bytes sent and received for one network type over a time range, using
     * NetworkStatsManager. It needs READ_PHONE_STATE and usage access. onReceive calls it only for
     * ordered broadcasts, since it exists to return values.
     */
    private void queryNetworkUsage(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 23)
			return;
		Bundle fbBundle = new Bundle();
        if(!PermissionHelper.checkPermissions(ctx, new String[]{ Manifest.permission.READ_PHONE_STATE },
				R.string.read_phone_state_required)) {
        	fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.invalid_input));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!PermissionHelper.checkUsageAccessOrNotify(ctx, R.string.usage_perm_not)) {
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.invalid_input));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		NetworkStatsManager networkStatsManager = (NetworkStatsManager) ctx.getSystemService(Context.NETWORK_STATS_SERVICE);
		if(networkStatsManager == null) {
			setResult(false);
			return;
		}
		int type = bundle.getInt("com.zenrotro.securetask.extra.TYPE");
		long start_date, end_date;
		try {
			// START and END are decimal seconds; a missing value becomes "" and fails parsing the
			// same way non-numeric text does.
			start_date = Long.parseLong(bundle.getString("com.zenrotro.securetask.extra.START", ""));
			end_date = Long.parseLong(bundle.getString("com.zenrotro.securetask.extra.END", ""));
		} catch(NumberFormatException e) {
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.invalid_input));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		// Equal bounds are allowed and give an empty range. Only an end before the start is
		// refused.
		if(end_date < start_date) {
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.invalid_input));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		// The seconds are turned into the milliseconds the stats API expects. Example: START
		// "3600" becomes 3600000.
		start_date *= 1000;
		end_date *= 1000;
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager == null) {
			setResult(false);
			return;
		}
		String subscriberId = null;

		// On multi-SIM devices a non-empty PHONE_NUMBER picks which SIM's mobile traffic to query.
		// Otherwise getSubscriberIdForType chooses the default.
		if(Build.VERSION.SDK_INT >= 24 &&  telephonyManager.getPhoneCount() > 1) {
			String simId = bundle.getString("com.zenrotro.securetask.extra.PHONE_NUMBER");
			if(!TextUtils.isEmpty(simId)) {
				if(type != ConnectivityManager.TYPE_MOBILE)
					subscriberId = getSubscriberIdForType(ctx, type, telephonyManager);
				else {
					if(Build.VERSION.SDK_INT >= 29) {
						DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

						if(dpm == null) {
							setResult(false);
							return;
						}
						if(!dpm.isDeviceOwnerApp(ctx.getPackageName())) {
							Log.d("SecureTask", "name " + simId);
							Log.d("SecureTask", "count " + telephonyManager.getPhoneCount());
							Log.d("SecureTask", "ccccccccccccccc");
							PermissionErrors.showDeviceOwnerError(ctx);
							Bundle fbBundle2 = new Bundle();
							fbBundle2.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
							setResultWithExtras(intent, fbBundle2, false);
							return;
						}
					}
					// The active subscriptions are searched for the SIM that PHONE_NUMBER names.
					// If none matches, subscriberId stays null and the query below covers all
					// subscribers.
					SubscriptionManager subscriptionManager = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
					if(subscriptionManager == null) {
						setResult(false);
						return;
					}
					List<SubscriptionInfo> subs = subscriptionManager.getActiveSubscriptionInfoList();
					if(subs != null)
						for(SubscriptionInfo si : subs) {
							// older configurations identify the SIM by its display name
							if(bundle.getInt("com.zenrotro.securetask.extra.INT_VERSION_CODE") < 78 && simId.contentEquals(si.getDisplayName()) ||
									simId.equals(si.getNumber())) {
								subscriberId = telephonyManager.createForSubscriptionId(si.getSubscriptionId()).getSubscriberId();
								break;
							}
						}
				}
			} else
				subscriberId = getSubscriberIdForType(ctx, type, telephonyManager);
		} else
			subscriberId = getSubscriberIdForType(ctx, type, telephonyManager);
		try {
			// TYPE is passed straight in as the network type, for example
			// ConnectivityManager.TYPE_MOBILE or TYPE_WIFI. An invalid type or a missing
			// permission throws, and the exception message is reported.
			NetworkStats.Bucket stats = networkStatsManager.querySummaryForDevice(type, subscriberId, start_date, end_date);
			if(stats == null) {
				setResult(false);
				return;
			}
			// Byte counts are returned as decimal strings under "%sttx" for sent and "%strx" for
			// received.
			fbBundle.putString("%sttx", Long.toString(stats.getTxBytes()));
			fbBundle.putString("%strx", Long.toString(stats.getRxBytes()));
			setResultWithExtras(intent, fbBundle, true);
		} catch(Exception e) {
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
			setResultWithExtras(intent, fbBundle, false);
		}
	}

	/**
	 * Reads or sets device-wide mute as device owner. The action code comes from the BT key: 3
	 * query, 2 invert, 0 mute, 1 unmute.
	 */
	private void applyMasterVolumeMute(Context ctx, Intent intent, Bundle bundle) {
		int action = bundle.getInt("com.zenrotro.securetask.extra.BT", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		boolean muted = devicePolicyManager.isMasterVolumeMuted(componentName);

		if(action == 3) {
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(muted));
			setResultWithExtras(intent, fbBundle, true);
		} else if(action == 2) {
			devicePolicyManager.setMasterVolumeMuted(componentName, !muted);
			setResult(true);
		} else {
			// Muting an already muted device succeeds without a call. Any action other than 0
			// passes false and so unmutes.
			if(muted && action == 0) {
				setResult(true);
				return;
			}
			devicePolicyManager.setMasterVolumeMuted(componentName, action == 0);
			setResult(true);
		}
	}

	/**
	 * Airplane mode is changed in HelperService from API 28. The result stays pending until the
	 * service reports.
	 */
	private void runAirplaneMode(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 28) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			return;
		}
		if(isOrderedBroadcast())
			setResultCode(RESULT_CODE_PENDING);
		try {
			startServiceCompat(ctx, HelperService.airplaneIntent(ctx, intent, bundle));
		} catch(Exception e) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
		}
	}

	/**
	 * Battery saver follows the same pending-service pattern as airplane mode and needs API 28 as
	 * well.
	 */
	private void runBatterySaver(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 28) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			return;
		}
		if(isOrderedBroadcast())
			setResultCode(RESULT_CODE_PENDING);
		try {
			startServiceCompat(ctx, HelperService.batterySaverIntent(ctx, intent, bundle));
		} catch(Exception e) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
		}
	}

	/**
	 * Reads or sets the runtime permission policy as device owner. ACTION 3 reports the current
	 * policy as localized text; any other action applies PERM_POLICY, which defaults to prompting.
	 */
	private void applyPermissionPolicy(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 23) {
			setResult(false);
			return;
		}
		int action = bundle.getInt("com.zenrotro.securetask.extra.ACTION", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		int state = devicePolicyManager.getPermissionPolicy(componentName);

		if(action == 3) {
			Bundle fbBundle = new Bundle();
			// A policy value not in the switch leaves the status key unset, but the result is
			// still success.
			switch(state) {
			case DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY:
				fbBundle.putString(EXTRA_STATUS_STRING, ctx.getString(R.string.oerm_policy_auto_deny));
				break;
			case DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT:
				fbBundle.putString(EXTRA_STATUS_STRING, ctx.getString(R.string.oerm_policy_auto_grant));
				break;
			case DevicePolicyManager.PERMISSION_POLICY_PROMPT:
				fbBundle.putString(EXTRA_STATUS_STRING, ctx.getString(R.string.oerm_policy_prompt));
				break;
			}
			setResultWithExtras(intent, fbBundle, true);
		} else {
			int manualState = bundle.getInt("com.zenrotro.securetask.extra.PERM_POLICY", DevicePolicyManager.PERMISSION_POLICY_PROMPT);
			try {
				devicePolicyManager.setPermissionPolicy(componentName, manualState);
			} catch(Exception e) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
				return;
			}
			setResult(true);
		}
	}

	/**
	 * Reads or changes the Bluetooth adapter state. Device ownership, an active admin and
	 * BLUETOOTH_CONNECT are all checked first. The BT action code uses 3 for query, 2 for toggle,
	 * 0 for on and 1 for off.
	 */
	private void applyBluetoothState(Context ctx, Intent intent, Bundle bundle) {
		int action = bundle.getInt("com.zenrotro.securetask.extra.BT", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		Bundle fbBundle = new Bundle();
		if(!PermissionHelper.checkPermissions(ctx, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
				R.string.bluetooth_connect)) {
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.invalid_input));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		// getAdapter returns null on devices without Bluetooth, and that is reported as failure.
		BluetoothManager manager = ctx.getSystemService(BluetoothManager.class);
		BluetoothAdapter adapter = manager.getAdapter();
		if(adapter == null) {
			setResult(false);
			return;
		}
		boolean isEnabled = adapter.isEnabled();

		if(action == 3) {
			fbBundle = new Bundle();
			fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isEnabled));
			setResultWithExtras(intent, fbBundle, true);
		} else if(action == 2) {
			if(isEnabled)
				adapter.disable();
			else
				adapter.enable();
			setResult(true);
		} else {
			// Enabling an adapter that is already on succeeds without a call. An action other than
			// 0–3 changes nothing but still reports success.
			if(isEnabled && action == 0) {
				setResult(true);
				return;
			}
			if(action == 0)
				adapter.enable();
			else if(action == 1)
				adapter.disable();
			setResult(true);
		}
	}

	/**
	 * Grants, denies, resets or queries one runtime permission of another package as device owner.
	 * ENABLED is the action: 3 query, 2 flip, 0 grant, 1 deny, 4 return the permission to default
	 * user control. Any other value grants. PERMISSION and PKG default to empty strings.
	 */
	private void applyAppPermission(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 23) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			return;
		}
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}

		int state = bundle.getInt("com.zenrotro.securetask.extra.ENABLED", 1);
		String perm = bundle.getString("com.zenrotro.securetask.extra.PERMISSION", "");
		String pkg = bundle.getString("com.zenrotro.securetask.extra.PKG", "");

		try {
			ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
			PackageManager packageManager = ctx.getPackageManager();
			int permStatus;
			try {
				// The current state comes from PackageManager, not DevicePolicyManager, so the
				// query reports whether the permission is actually held, whatever granted it.
				permStatus = packageManager.checkPermission(perm, pkg);
			} catch(Exception ex) {
				setResult(false);
				return;
			}
			boolean granted = permStatus == PackageManager.PERMISSION_GRANTED;

			if(state == 3) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(granted));
				setResultWithExtras(intent, fbBundle, true);
			} else if(state == 2) {
				// Flipping writes an explicit state: a granted permission becomes DENIED and
				// anything else becomes GRANTED, so it never returns to DEFAULT.
				if(!devicePolicyManager.setPermissionGrantState(componentName, pkg, perm,
						granted ? DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED : DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED))
					setResult(false);
				else
					setResult(true);
			} else {
				// Granting an already held permission succeeds without a call. Deny and default
				// are always applied, since an explicit state may differ from the held one.
				if(state == 0 && granted) {
					setResult(true);
					return;
				}
				boolean retVal;
				switch(state) {
				case 4:
					retVal = devicePolicyManager.setPermissionGrantState(componentName, pkg, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
					break;
				case 1:
					retVal = devicePolicyManager.setPermissionGrantState(componentName, pkg, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
					break;
				default:
					retVal = devicePolicyManager.setPermissionGrantState(componentName, pkg, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
					break;
				}
				if(!retVal)
					setResult(false);
				else
					setResult(true);
			}
		} catch(Exception e) {
			if(isOrderedBroadcast()) {
				Bundle fbBundle = new Bundle();
				fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, e.getMessage());
				setResultWithExtras(intent, fbBundle, false);
			}
		}
	}

	/**
	 * Reads or sets whether Bluetooth contact sharing is disabled. The BT action code uses 3 for
	 * query, 2 for invert, 0 to disable sharing and 1 to allow it.
	 */
	private void applyBluetoothContactSharing(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 23) {
			setResult(false);
			return;
		}
		int action = bundle.getInt("com.zenrotro.securetask.extra.BT", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		boolean isDisabled = devicePolicyManager.getBluetoothContactSharingDisabled(componentName);

		if(action == 3) {
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isDisabled));
			setResultWithExtras(intent, fbBundle, true);
		} else if(action == 2) {
			devicePolicyManager.setBluetoothContactSharingDisabled(componentName, !isDisabled);
			setResult(true);
		} else {
			// The stored flag means "disabled", so action 0 is a no-op only when sharing is
			// already disabled. The status reports the disabled flag itself, not its negation.
			if(isDisabled && action == 0) {
				setResult(true);
				return;
			}
			devicePolicyManager.setBluetoothContactSharingDisabled(componentName, action == 0);
			setResult(true);
		}
	}

	/**
	 * Turns Wi-Fi on, off or toggles it via WifiManager on API 29 and later, where only a device
	 * owner may call setWifiEnabled. TYPE 0 means on, 1 off, 2 toggle.
	 */
	private void applyWifiState(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 29) {
			setResult(false);
			return;
		}
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		// The application context is used to get the Wi-Fi manager instead of the receiver
		// context.
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null)
			return;

		int action = bundle.getInt("com.zenrotro.securetask.extra.TYPE");
		switch(action) {
		case 0:
			wifiManager.setWifiEnabled(true);
			break;
		case 1:
			wifiManager.setWifiEnabled(false);
			break;
		case 2:
			wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
			break;
		}
	}

	/**
	 * Reads or sets the backup service as device owner on API 26 and later. BACKUP_ACTION uses 3
	 * for query, 2 for invert, 0 to enable and 1 to disable.
	 */
	private void applyBackupEnabled(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 26) {
			setResult(false);
			return;
		}
		int action = bundle.getInt("com.zenrotro.securetask.extra.BACKUP_ACTION", 3);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}
		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);
		boolean isEnabled = devicePolicyManager.isBackupServiceEnabled(componentName);

		if(action == 3) {
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_STATUS_STRING, Boolean.toString(isEnabled));
			setResultWithExtras(intent, fbBundle, true);
		} else if(action == 2) {
			devicePolicyManager.setBackupServiceEnabled(componentName, !isEnabled);
			setResult(true);
		} else {
			if(isEnabled && action == 0) {
				setResult(true);
				return;
			}
			devicePolicyManager.setBackupServiceEnabled(componentName, action == 0);
			setResult(true);
		}
	}

	/**
	 * Sets the clock and time zone as device owner on API 28 and later. Either part may be left
	 * out; a part that is left out counts as success, so a bundle with neither extra reports
	 * success.
	 */
	private void applySetTime(Context ctx, Intent intent, Bundle bundle) {
		if(Build.VERSION.SDK_INT < 28) {
			setResult(false);
			return;
		}
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(devicePolicyManager == null) {
			setResult(false);
			return;
		}

		if(!devicePolicyManager.isDeviceOwnerApp(ctx.getPackageName())) {
			PermissionErrors.showDeviceOwnerError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_owner));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}

		if(!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(ctx))) {
			PermissionErrors.showDeviceAdminError(ctx);
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_device_admin));
			setResultWithExtras(intent, fbBundle, false);
			return;
		}
		ComponentName componentName = AdminReceiver.getAdminComponent(ctx);

		boolean isSet = true;
		String timestamp = bundle.getString("com.zenrotro.securetask.extra.TIME");
		if(timestamp != null) {
			isSet = false;
			try {
				// TIME is decimal seconds and is multiplied to milliseconds. Example: "1000"
				// becomes 1000000. A parse failure or exception leaves isSet false, and the user
				// gets the manual-time error text.
				isSet = devicePolicyManager.setTime(componentName, Long.parseLong(timestamp) * 1000);
			} catch(Exception ignored) {

			}
		}

		boolean isTZSet = true;
		String timezone = bundle.getString("com.zenrotro.securetask.extra.TIME_ZONE");
		if(timezone != null) {
			try {
				// TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown
				// TIME_ZONE is applied as "GMT" rather than refused. An exception keeps isTZSet
				// true, so only a false return fails this part.
				TimeZone timeZone = TimeZone.getTimeZone(timezone);
				isTZSet = devicePolicyManager.setTimeZone(componentName, timeZone.getID());
			} catch(Exception ignored) {

			}
		}

		if(isSet && isTZSet)
			setResult(true);
		else {
			Bundle fbBundle = new Bundle();
			fbBundle.putString(EXTRA_FEEDBACK_ERROR_MESSAGE, ctx.getString(R.string.no_time_manual));
			setResultWithExtras(intent, fbBundle, false);
		}
	}

	/**
	 * Sets camera blocking from the TYPE code: 1 disables the camera, 0 enables it, 2 inverts. No
	 * result is set; on any exception the device admin notice is shown instead.
	 */
	private void applyCameraBlock(Context ctx, int action) {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null)
			return;
		switch(action) {
		case 1:
			try {
				devicePolicyManager.setCameraDisabled(AdminReceiver.getAdminComponent(ctx), true);
			} catch(Exception e) {
				PermissionErrors.showDeviceAdminError(ctx);
			}
			break;
		case 2:
			try {
				// getCameraDisabled with a null admin reads the combined state over all admins,
				// and the inverse is written for this admin only.
				boolean disabled = devicePolicyManager.getCameraDisabled(null);
				devicePolicyManager.setCameraDisabled(AdminReceiver.getAdminComponent(ctx), !disabled);
			} catch(Exception e) {
				PermissionErrors.showDeviceAdminError(ctx);
			}
			break;
		case 0:
			try {
				devicePolicyManager.setCameraDisabled(AdminReceiver.getAdminComponent(ctx), false);
			} catch(Exception e) {
				PermissionErrors.showDeviceAdminError(ctx);
			}
			break;
		}
	}

	/**
	 * Shows FingerprintDialogActivity to check a fingerprint. It runs only for ordered broadcasts,
	 * since the outcome is reported later through the host intent passed to the activity. The
	 * feedback timeout from the firing intent goes to the activity as TIME.
	 */
	private void applyFingerPrintDisplay(Context ctx, Intent intent, Bundle params) {
		if(!isOrderedBroadcast())
			return;
		if(Build.VERSION.SDK_INT < 23) {
			setResultCode(RESULT_CODE_FAILED);
			return;
		}
		setResultCode(RESULT_CODE_PENDING);
		Intent fpIntent = new Intent(ctx, FingerprintDialogActivity.class);
		fpIntent.putExtra("com.zenrotro.securetask.extra.HOST", intent);
		fpIntent.putExtra("com.zenrotro.securetask.extra.TITLE", params.getString("com.zenrotro.securetask.extra.TITLE"));
		fpIntent.putExtra("com.zenrotro.securetask.extra.MESSAGE", params.getString("com.zenrotro.securetask.extra.MSG"));
		fpIntent.putExtra("com.zenrotro.securetask.extra.TIME", FeedbackSender.getTimeout(intent.getExtras()));
		fpIntent.putExtra("com.zenrotro.securetask.extra.BLACK", params.getBoolean("com.zenrotro.securetask.extra.BLACK_BACKGROUND"));
		fpIntent.putExtra("com.zenrotro.securetask.extra.SUB_TITLE", params.getString("com.zenrotro.securetask.extra.SUB_TITLE"));
		fpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(!startActivityIfOverlayAllowed(ctx, fpIntent))
			setResultCode(RESULT_CODE_FAILED);
	}

	/**
	 * Asks HelperService to collect log output of the given TYPE with optional PARAMS. It runs
	 * only for ordered broadcasts and is started under a wake lock so the device stays awake until
	 * the service reports.
	 */
	private void dumpLog(Context ctx, Intent intent, Bundle bundle) {
		if(!isOrderedBroadcast())
			return;
		setResultCode(RESULT_CODE_PENDING);
		try {
			WakefulReceiver.startWithWakeLock(ctx, HelperService.dumpLogIntent(ctx, intent,
					bundle.getString("com.zenrotro.securetask.extra.TYPE"), bundle.getString("com.zenrotro.securetask.extra.PARAMS", "")));
		} catch(Exception e) {
			setResultCode(RESULT_CODE_FAILED);
		}
	}

	/**
	 * Sends a USSD request through HelperService and leaves the result pending for the service to
	 * report. The request text comes from the USSD_REQ key.
	 */
	private void sendUssdString(Context ctx, Intent intent, Bundle bundle) {
		setResultCode(RESULT_CODE_PENDING);

		try {
			startServiceCompat(ctx, HelperService.sendUssdIntent(ctx, intent, bundle.getString("com.zenrotro.securetask.USSD_REQ")));
		} catch(Exception e) {
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
		}
	}

	/**
	 * Entry point. Wrong actions and a declined EULA end without any result. The intent and its
	 * bundle are then scrubbed and validated, and the OPERATION index picks the handler. Each
	 * handler sets its own result code and extras.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Only the plug-in fire action is handled; anything else is logged and ignored.
		if(!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			Log.e("SecureTask", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
			return;
		}

		// Until the EULA is accepted no operation runs; a notice is shown and no result code is
		// set.
		if(!EulaFragment.isEulaAccepted(ctx)) {
			PermissionErrors.showEulaNotAcceptedError(ctx);
			return;
		}

		/*
		 * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
		 */
		ArgumentHelper.scrubIntent(intent);

		final Bundle extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		// The bundle is scrubbed before validation, so the validator and every handler below only
		// see the scrubbed bundle. A bundle that fails validation ends the call with no result.
		ArgumentHelper.scrubBundle(extras);
		if(!verifierRegistry.validate(ctx, extras))
			return;

		// A missing OPERATION reads as 0 and so selects the first Operation constant.
		int operation = extras.getInt("com.zenrotro.securetask.extra.OPERATION");

		// The stored index is an enum ordinal, so reordering or inserting Operation constants
		// would change which action saved configurations run. An index past the end throws
		// ArrayIndexOutOfBoundsException.
		switch(Operation.values()[operation]) {
		case CHANGE_SYSTEM_LANG:
			applySystemLanguage(ctx, intent, extras);
			break;
		case SET_TIME:
			applySetTime(ctx, intent, extras);
			break;
		case BLUETOOTH:
			applyBluetoothState(ctx, intent, extras);
			break;
		case SHOW_LOG:
			dumpLog(ctx, intent, extras);
			break;
		case APPS_PERMISSIONS:
			applyAppPermission(ctx, intent, extras);
			break;
		case STATUS_BAR:
			applyStatusBar(ctx, intent, extras);
			break;
		case RW_SETTINGS:
			// Settings read/write needs API 23; this check happens here instead of inside the
			// handler.
			if(Build.VERSION.SDK_INT < 23) {
				if(isOrderedBroadcast())
					setResultCode(RESULT_CODE_FAILED);
				return;
			}
			applySettingsReadWrite(ctx, intent, extras);
			break;
		case APN_SETTINGS:
			applyApnOverride(ctx, intent, extras);
			break;
		case USER_RESTRICTIONS:
			applyUserRestrictions(ctx, intent, extras);
			break;
		case PRIVATE_DNS:
			applyPrivateDns(ctx, intent, extras);
			break;
		case GET_IDENTIFIERS:
			collectDeviceIdentifiers(ctx, intent);
			break;
		case CHANGE_SYSTEM_UPDATE:
			applySystemUpdatePolicy(ctx, intent, extras);
			break;
		case NETWORK_USAGE:
			if(isOrderedBroadcast())
				queryNetworkUsage(ctx, intent, extras);
			break;
		case WORK_PROFILE:
			applyCrossProfilePolicy(ctx, intent, extras);
			break;
		case MUTE_PHONE:
			applyMasterVolumeMute(ctx, intent, extras);
			break;
		case AIRPLANE_MODE:
			runAirplaneMode(ctx, intent, extras);
			break;
		case BATTERY_SAVER_MODE:
			runBatterySaver(ctx, intent, extras);
			break;
		case CHANGE_PERMISSION_POLICY:
			applyPermissionPolicy(ctx, intent, extras);
			break;
		case MANAGE_APPS:
			applyPackageManagement(ctx, intent, extras);
			break;
		case WAKE_SCREEN:
			Intent unlockActivity = new Intent(ctx, UnlockActivity.class);
			// The unlock screen gets the firing intent only for ordered broadcasts, so it can
			// report the pending result. It fails at once when the overlay permission blocks the
			// launch.
			if(isOrderedBroadcast()) {
				setResultCode(RESULT_CODE_PENDING);
				unlockActivity.putExtra("com.zenrotro.securetask.extra.FEEDBACK", intent);
			}
			unlockActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
			if(!startActivityIfOverlayAllowed(ctx, unlockActivity) && isOrderedBroadcast())
				setResultCode(RESULT_CODE_FAILED);
			break;
		case CONFIRM_CREDENTIALS: {
			// Credential confirmation has no meaning without a reply, so it is ignored unless the
			// broadcast is ordered.
			if(!isOrderedBroadcast())
				return;
			String title = extras.getString("com.zenrotro.securetask.extra.TITLE");
			String message = extras.getString("com.zenrotro.securetask.extra.MSG");
			setResultCode(RESULT_CODE_PENDING);
			Intent credentialsIntent = new Intent(ctx, ConfirmActivity.class);
			credentialsIntent.putExtra("com.zenrotro.securetask.extra.FEEDBACK", intent);
			credentialsIntent.putExtra("com.zenrotro.securetask.extra.TITLE", title);
			credentialsIntent.putExtra("com.zenrotro.securetask.extra.DESC", message);
			credentialsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(!startActivityIfOverlayAllowed(ctx, credentialsIntent))
				setResultCode(RESULT_CODE_FAILED);
			break;
		}
		case FACTORY_RESET:
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

			if(devicePolicyManager == null)
				return;
			int wipeFlags = 0;
			// The WIPE_SD key uses its own prefix; when set, external storage is erased as well.
			if(extras.getBoolean("com.bald.securetask.extra.WIPE_SD"))
				wipeFlags = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
			try {
				// wipeData erases the device and needs this app to be an active admin with the
				// wipe policy; a SecurityException shows the admin notice instead.
				devicePolicyManager.wipeData(wipeFlags);
			} catch(SecurityException ex) {
				PermissionErrors.showDeviceAdminError(ctx);
			}
			break;
		case MANAGE_SYNC: {
			Account account = new Account(extras.getString("com.zenrotro.securetask.extra.ACCOUNT_NAME"), extras.getString("com.zenrotro.securetask.extra.ACCOUNT_TYPE"));
			String authority = extras.getString("com.zenrotro.securetask.extra.AUTHORITY");
			// SUB_ACTION codes: 0 reports whether automatic sync is on, 3 turns it off, 2 turns it
			// on, 1 turns it on, marks the account syncable and starts a manual sync, and 4
			// toggles it.
			int action = extras.getInt("com.zenrotro.securetask.extra.SUB_ACTION");

			try {
				switch(action) {
				case 0:
					// The query sets RESULT_OK and adds "%stsync" only when feedback was
					// requested. A non-ordered broadcast does nothing here.
					if(isOrderedBroadcast()) {
						setResultCode(Activity.RESULT_OK);

						boolean isEnabled = ContentResolver.getSyncAutomatically(account, authority);
						if(FeedbackSender.isFeedbackRequested(intent.getExtras())) {
							Bundle result = new Bundle();
							result.putString("%stsync", Boolean.toString(isEnabled));
							FeedbackHelper.putResultExtras(getResultExtras(true), result);
						}
					}
					break;
				case 3:
					ContentResolver.setSyncAutomatically(account, authority, false);
					break;
				case 2:
					ContentResolver.setSyncAutomatically(account, authority, true);
					break;
				case 1:
					ContentResolver.setSyncAutomatically(account, authority, true);
					// setIsSyncable with 1 makes the account syncable for this authority before
					// the manual sync is requested.
					ContentResolver.setIsSyncable(account, authority, 1);
					Bundle syncExtras = new Bundle();
					syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					ContentResolver.requestSync(account, authority, syncExtras);
					break;
				case 4: {
					boolean isOn = ContentResolver.getSyncAutomatically(account, authority);
					ContentResolver.setSyncAutomatically(account, authority, !isOn);
					break;
				}
				}
			} catch(Exception e) {
				setResult(false);
			}
			break;
		}
		case SCREEN_LOCK_INFO:
			if(isOrderedBroadcast())
				applyScreenLockInfo(ctx, intent, extras);
			break;
		case WIFI:
			applyWifiState(ctx, intent, extras);
			break;
		case SEND_USSD:
			sendUssdString(ctx, intent, extras);
			break;
		case SET_KEYGUARD:
			// The KEYGUARD boolean is passed as enable: true restores the keyguard, and false
			// clears the password and disables the keyguard.
			applyKeyguardDisabled(ctx, intent, extras.getBoolean("com.zenrotro.securetask.extra.KEYGUARD"));
			break;
		case REBOOT:
			rebootDevice(ctx, intent);
			break;
		case ANDROID_BACKUP:
			applyBackupEnabled(ctx, intent, extras);
			break;
		case BLUETOOTH_CONTACTS:
			applyBluetoothContactSharing(ctx, intent, extras);
			break;
		case SET_PASSWORD:
			Intent passwordIntent = null;
			int action = extras.getInt("com.zenrotro.securetask.extra.TYPE");
			// TYPE 1 clears the password and 0 sets one, with ONCE passed to the helper. Any other
			// TYPE builds no intent and fails at once.
			if(action == 1)
				passwordIntent = HelperService.clearPasswordIntent(ctx, intent);
			else if(action == 0)
				passwordIntent = HelperService.setPasswordIntent(ctx, intent, extras.getBoolean("com.zenrotro.securetask.extra.ONCE"));
			if(passwordIntent != null) {
				setResultCode(RESULT_CODE_PENDING);
				try {
					// Password changes run in HelperService under a wake lock, with the result
					// pending until the service answers.
					WakefulReceiver.startWithWakeLock(ctx, passwordIntent);
				} catch(Exception e) {
					setResultCode(RESULT_CODE_FAILED);
				}
			} else {
				setResultCode(RESULT_CODE_FAILED);
			}
			break;
		case CAMERA_BLOCK:
			action = extras.getInt("com.zenrotro.securetask.extra.TYPE");
			applyCameraBlock(ctx, action);
			break;
		case FINGERPRINT:
			if(isOrderedBroadcast())
				applyFingerPrintDisplay(ctx, intent, extras);
			break;
		case NFC_ACTION:
			if(isOrderedBroadcast())
				setResultCode(RESULT_CODE_PENDING);
			try {
				// NFC_STATE defaults to 1 when absent and is passed unchanged to the NFC helper
				// service.
				startServiceCompat(ctx, HelperService.nfcIntent(ctx, intent,
						extras.getInt("com.zenrotro.securetask.extra.NFC_STATE", 1)));
			} catch(Exception e) {
				if(isOrderedBroadcast())
					setResultCode(RESULT_CODE_FAILED);
			}
			break;
		}
	}

	public FireReceiver() {
		super(true);
	}
}
