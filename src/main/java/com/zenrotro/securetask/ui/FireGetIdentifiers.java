/*
 * Offers an action with no settings that exposes device identifiers as variables. initPlugin
 * closes the screen at once, save accepts without checks, and getBundle builds the stored
 * arguments from GetIdentifiersVerifier alone. getExtraVariableNames decides which variables are
 * advertised, choosing the names by SIM slot count and API level.
 */
package com.zenrotro.securetask.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zenrotro.securetask.R;

import app.fire.args.GetIdentifiersVerifier;

import java.util.ArrayList;
import java.util.List;

public class FireGetIdentifiers extends AbstractPluginActivity {

    public FireGetIdentifiers() {
        super(GetIdentifiersVerifier.class);
    }

    @Override
    public boolean save() {
        return true;
    }

    @Override
    protected void initPlugin(Bundle originalBundle, Bundle viewBundle) {
        // No layout is set, because there is nothing for the user to choose, so the activity
        // finishes inside initPlugin.
        finish();
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_get_identifiers);
    }

    @Override
    protected Bundle getBundle() {
        return GetIdentifiersVerifier.buildGetIdentifiers(this);
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Each entry is the variable name, a newline, its localized label and a trailing newline.
        final List<String> names = new ArrayList<>();
	    final TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing telephony service is treated like a single-slot device, so the plain names are
        // used. With two or more slots, each telephony name gets a "()" suffix instead. Example: a
        // dual-SIM device on API 28 gets %stimei(), %stmeid(), %stsimserial() and %stnumber(),
        // then %stwifimac, five entries.
        if (telephonyManager == null || telephonyManager.getPhoneCount() <= 1) {
            // The MEID variable is only offered from Android O; below that, the list has three
            // telephony names.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                names.add("%stimei\n" + getString(R.string.imei_code) + "\n");
                names.add("%stmeid\n" + getString(R.string.meid_code) + "\n");
                names.add("%stsimserial\n" + getString(R.string.sim_serial_number) + "\n");
                names.add("%stnumber\n" + getString(R.string.sim_number) + "\n");
            } else {
                names.add("%stimei\n" + getString(R.string.imei_code) + "\n");
                names.add("%stsimserial\n" + getString(R.string.sim_serial_number) + "\n");
                names.add("%stnumber\n" + getString(R.string.sim_number) + "\n");
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                names.add("%stimei()\n" + getString(R.string.imei_code) + "\n");
                names.add("%stmeid()\n" + getString(R.string.meid_code) + "\n");
                names.add("%stsimserial()\n" + getString(R.string.sim_serial_number) + "\n");
                names.add("%stnumber()\n" + getString(R.string.sim_number) + "\n");
            } else {
                names.add("%stimei()\n" + getString(R.string.imei_code) + "\n");
                names.add("%stsimserial()\n" + getString(R.string.sim_serial_number) + "\n");
                names.add("%stnumber()\n" + getString(R.string.sim_number) + "\n");
            }
        }
        // The Wi-Fi MAC variable is added from Android N whatever the slot count, so a single-slot
        // API 25 device ends with four entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            names.add("%stwifimac\n" + getString(R.string.mac_address) + "\n");
        }
        return names;
    }
}
