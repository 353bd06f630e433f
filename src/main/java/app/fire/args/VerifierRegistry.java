package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import app.settings.SaltProvider;

/**
 * Maps each Operation ordinal to the CommandRequest that checks its bundle. validate() runs the
 * shared checks first, then hands the bundle to the matching entry.
 */
public final class VerifierRegistry {
    
    /**
     * Keyed by Operation.ordinal(), the same int the builders store under the OPERATION extra.
     * Reordering the Operation enum therefore changes which verifier a stored bundle reaches.
     */
    private SparseArray<CommandRequest> verifiers = new SparseArray<>();
    
    /**
     * full picks the set. True registers the action requests; false registers only the four
     * monitor and event verifiers. An operation from the other set finds no verifier and is
     * rejected.
     */
    public VerifierRegistry(boolean full) {
    	// Each entry is keyed by the ordinal its own getOperation() reports, so key and verifier
    	// always agree. A new request type must be added here, or validate() rejects its bundles.
    	if (full) {
            CommandRequest factoryResetVerifier = new FactoryResetVerifier();
            verifiers.put(factoryResetVerifier.getOperation().ordinal(), factoryResetVerifier);
            CommandRequest setPasswordRequest = new SetPasswordRequest();
            verifiers.put(setPasswordRequest.getOperation().ordinal(), setPasswordRequest);
            CommandRequest cameraBlockRequest = new CameraBlockRequest();
            verifiers.put(cameraBlockRequest.getOperation().ordinal(), cameraBlockRequest);
            CommandRequest showLogRequest = new ShowLogRequest();
            verifiers.put(showLogRequest.getOperation().ordinal(), showLogRequest);
            CommandRequest fingerprintVerifier = new FingerprintVerifier();
            verifiers.put(fingerprintVerifier.getOperation().ordinal(), fingerprintVerifier);
            CommandRequest rwSettingsRequest = new RwSettingsRequest();
            verifiers.put(rwSettingsRequest.getOperation().ordinal(), rwSettingsRequest);
            CommandRequest screenLockInfoRequest = new ScreenLockInfoRequest();
            verifiers.put(screenLockInfoRequest.getOperation().ordinal(), screenLockInfoRequest);
            CommandRequest confirmCredentialsVerifier = new ConfirmCredentialsVerifier();
            verifiers.put(confirmCredentialsVerifier.getOperation().ordinal(), confirmCredentialsVerifier);
            CommandRequest manageSyncVerifier = new ManageSyncVerifier();
            verifiers.put(manageSyncVerifier.getOperation().ordinal(), manageSyncVerifier);
            CommandRequest wakeScreenRequest = new WakeScreenRequest();
            verifiers.put(wakeScreenRequest.getOperation().ordinal(), wakeScreenRequest);
            CommandRequest networkUsageVerifier = new NetworkUsageVerifier();
            verifiers.put(networkUsageVerifier.getOperation().ordinal(), networkUsageVerifier);
            CommandRequest setKeyguardVerifier = new SetKeyguardVerifier();
            verifiers.put(setKeyguardVerifier.getOperation().ordinal(), setKeyguardVerifier);
            CommandRequest rebootVerifier = new RebootVerifier();
            verifiers.put(rebootVerifier.getOperation().ordinal(), rebootVerifier);
            CommandRequest manageAppsVerifier = new ManageAppsVerifier();
            verifiers.put(manageAppsVerifier.getOperation().ordinal(), manageAppsVerifier);
            CommandRequest bluetoothContactsRequest = new BluetoothContactsRequest();
            verifiers.put(bluetoothContactsRequest.getOperation().ordinal(), bluetoothContactsRequest);
            CommandRequest changeSystemLangRequest = new ChangeSystemLangRequest();
            verifiers.put(changeSystemLangRequest.getOperation().ordinal(), changeSystemLangRequest);
            CommandRequest statusBarRequest = new StatusBarRequest();
            verifiers.put(statusBarRequest.getOperation().ordinal(), statusBarRequest);
            CommandRequest sendUssdRequest = new SendUssdRequest();
            verifiers.put(sendUssdRequest.getOperation().ordinal(), sendUssdRequest);
            CommandRequest androidBackupRequest = new AndroidBackupRequest();
            verifiers.put(androidBackupRequest.getOperation().ordinal(), androidBackupRequest);
            CommandRequest changeSystemUpdateRequest = new ChangeSystemUpdateRequest();
            verifiers.put(changeSystemUpdateRequest.getOperation().ordinal(), changeSystemUpdateRequest);
            CommandRequest changePermissionPolicyVerifier = new ChangePermissionPolicyVerifier();
            verifiers.put(changePermissionPolicyVerifier.getOperation().ordinal(), changePermissionPolicyVerifier);
            CommandRequest userRestrictionsRequest = new UserRestrictionsRequest();
            verifiers.put(userRestrictionsRequest.getOperation().ordinal(), userRestrictionsRequest);
            CommandRequest nfcActionVerifier = new NfcActionVerifier();
            verifiers.put(nfcActionVerifier.getOperation().ordinal(), nfcActionVerifier);
            CommandRequest setTimeRequest = new SetTimeRequest();
            verifiers.put(setTimeRequest.getOperation().ordinal(), setTimeRequest);
            CommandRequest apnSettingsRequest = new ApnSettingsRequest();
            verifiers.put(apnSettingsRequest.getOperation().ordinal(), apnSettingsRequest);
            CommandRequest mutePhoneVerifier = new MutePhoneVerifier();
            verifiers.put(mutePhoneVerifier.getOperation().ordinal(), mutePhoneVerifier);
            CommandRequest appsPermissionsRequest = new AppsPermissionsRequest();
            verifiers.put(appsPermissionsRequest.getOperation().ordinal(), appsPermissionsRequest);
            CommandRequest privateDnsVerifier = new PrivateDnsVerifier();
            verifiers.put(privateDnsVerifier.getOperation().ordinal(), privateDnsVerifier);
            CommandRequest getIdentifiersVerifier = new GetIdentifiersVerifier();
            verifiers.put(getIdentifiersVerifier.getOperation().ordinal(), getIdentifiersVerifier);
        	CommandRequest workProfileRequest = new WorkProfileRequest();
            verifiers.put(workProfileRequest.getOperation().ordinal(), workProfileRequest);
            CommandRequest wifiRequest = new WifiRequest();
            verifiers.put(wifiRequest.getOperation().ordinal(), wifiRequest);
            CommandRequest keyguardFeaturesVerifier = new KeyguardFeaturesVerifier();
            verifiers.put(keyguardFeaturesVerifier.getOperation().ordinal(), keyguardFeaturesVerifier);
            CommandRequest airplaneModeRequest = new AirplaneModeRequest();
            verifiers.put(airplaneModeRequest.getOperation().ordinal(), airplaneModeRequest);
            CommandRequest bluetoothRequest = new BluetoothRequest();
            verifiers.put(bluetoothRequest.getOperation().ordinal(), bluetoothRequest);
            CommandRequest batterySaverModeRequest = new BatterySaverModeRequest();
            verifiers.put(batterySaverModeRequest.getOperation().ordinal(), batterySaverModeRequest);
        } else {
            CommandRequest loginMonitorVerifier = new LoginMonitorVerifier();
   		    verifiers.put(loginMonitorVerifier.getOperation().ordinal(), loginMonitorVerifier);
   		    CommandRequest settingsMonitorVerifier = new SettingsMonitorVerifier();
   		    verifiers.put(settingsMonitorVerifier.getOperation().ordinal(), settingsMonitorVerifier);
   		    CommandRequest secretCodeVerifier = new SecretCodeVerifier();
   		    verifiers.put(secretCodeVerifier.getOperation().ordinal(), secretCodeVerifier);
            CommandRequest assistEventVerifier = new AssistEventVerifier();
            verifiers.put(assistEventVerifier.getOperation().ordinal(), assistEventVerifier);
       }
    }

    /**
     * Returns true only when every shared check passes and the per-operation verifier accepts. The
     * checks run in this order: null bundle, salt, operation presence, version code presence and
     * type, operation value, verifier lookup. Every failure returns false rather than throwing.
     */
    public boolean validate(Context context, Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        // The bundle's salt must equal the salt this device reports now. A bundle without a SALT
        // extra is compared using the default instead.
        if (!SaltProvider.getSalt(context).equals(bundle.getString("com.zenrotro.securetask.extra.SALT", ""))) {
            return false;
        }
        // A salt mismatch returns without logging; from here on each rejection is logged under the
        // SecureTask tag.
        if (!bundle.containsKey("com.zenrotro.securetask.extra.OPERATION")) {
            Log.e("SecureTask", "bundle must contain operation type");
            return false;
        }
        
        // Only the presence and int type of the version code are checked; its value is never
        // compared with anything.
        if (!bundle.containsKey("com.zenrotro.securetask.extra.INT_VERSION_CODE")) {
            Log.e("SecureTask", String.format("bundle must contain extra %s", "com.zenrotro.securetask.extra.INT_VERSION_CODE"));
            return false;
        } else if (bundle.getInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 0) != bundle.getInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 1)) {
            // differing defaults mean the stored value is not an int
            Log.e("SecureTask", String.format("bundle extra %s appears to be the wrong type.  It must be an int", "com.zenrotro.securetask.extra.INT_VERSION_CODE"));
            return false;
        }
        
        // Presence was checked above, so -1 here means OPERATION is not an int, or is an int
        // stored as -1. Both cases are rejected the same way.
        int operationType = bundle.getInt("com.zenrotro.securetask.extra.OPERATION", -1);
        if (operationType == -1) {
            Log.e("SecureTask", "no verifier found");
            return false;
        }
        
        // An ordinal with no registered verifier, including one from the other registry mode,
        // yields null here.
        CommandRequest verifier = verifiers.get(operationType);
        if (verifier == null) {
            Log.e("SecureTask", "no verifier found for type "+operationType);
            return false;
        }
        // The shared checks have passed; only the operation's own required-key check remains.
        return verifier.accepts(bundle);
    }
}
