/*
 * Lists the command kinds. Builders store each constant's ordinal in the Bundle, so a constant's
 * position in this list is the value that gets stored.
 */
package app.fire.args;

public enum Operation {
    FACTORY_RESET,
    CAMERA_BLOCK,
    SET_PASSWORD,
    SHOW_LOG,
    FINGERPRINT,
    RW_SETTINGS,
    MONITOR_LOGIN,
    MONITOR_SETTINGS,
    CONFIRM_CREDENTIALS,
    SCREEN_LOCK_INFO,
    MANAGE_SYNC,
    WAKE_SCREEN,
    NETWORK_USAGE,
    REBOOT,
    SET_KEYGUARD,
    MANAGE_APPS,
    BLUETOOTH_CONTACTS,
    CHANGE_SYSTEM_LANG,
    STATUS_BAR,
    SECRET_CODE,
    ANDROID_BACKUP,
    SEND_USSD,
    CHANGE_PERMISSION_POLICY,
    CHANGE_SYSTEM_UPDATE,
    QUERY_ASSIST_EVENT,
    USER_RESTRICTIONS,
    NFC_ACTION,
    SET_TIME,
    APN_SETTINGS,
    MUTE_PHONE,
    APPS_PERMISSIONS,
    PRIVATE_DNS,
    GET_IDENTIFIERS,
    WORK_PROFILE,
    WIFI,
    /**
     * Removing this constant would shift AIRPLANE_MODE, BLUETOOTH and BATTERY_SAVER_MODE from
     * ordinals 36, 37 and 38 to 35, 36 and 37.
     */
    @Deprecated KEYGUARD_FEATURES,
    AIRPLANE_MODE,
    BLUETOOTH,
    BATTERY_SAVER_MODE,
}
