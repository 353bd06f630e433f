/*
 * Rebuilds an ApnSetting that keeps the given one's fields but takes a new carrier-enabled flag,
 * because ApnSetting has no setters and is built only through its Builder.
 */
package app.settings;

import android.telephony.data.ApnSetting;

public class ApnSettingUtils {

    /**
     * Only the fields copied here carry over; any other attribute of the source takes the
     * builder's default. build() returns null when the builder finds the combination invalid, for
     * example when there is no APN name.
     */
    public static ApnSetting copyWithCarrierEnabled(ApnSetting as, boolean enabled) {
        ApnSetting.Builder builder = new ApnSetting.Builder();
        builder.setEntryName(as.getEntryName());
        builder.setApnName(as.getApnName());
        builder.setProxyAddress(as.getProxyAddress());
        builder.setProxyPort(as.getProxyPort());
        builder.setMmsc(as.getMmsc());
        builder.setMmsProxyAddress(as.getMmsProxyAddress());
        builder.setMmsProxyPort(as.getMmsProxyPort());
        builder.setUser(as.getUser());
        builder.setPassword(as.getPassword());
        builder.setAuthType(as.getAuthType());
        builder.setApnTypeBitmask(as.getApnTypeBitmask());
        builder.setOperatorNumeric(as.getOperatorNumeric());
        builder.setProtocol(as.getProtocol());
        builder.setRoamingProtocol(as.getRoamingProtocol());
        builder.setCarrierEnabled(enabled);
        builder.setNetworkTypeBitmask(as.getNetworkTypeBitmask());
        builder.setMvnoType(as.getMvnoType());
        return builder.build();
    }
}
