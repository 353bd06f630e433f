/*
 * Lets the user create a new APN setting or edit an existing one through the form in a
 * SaveFragment. When started with an "edit_device" ApnSetting extra, it copies every field of that
 * setting into the fragment, but only on first creation. The save menu item calls save on the
 * fragment, passing true when no setting was supplied (a new entry) and false when editing. The
 * result arrives in onApnSaved as a code: 0 closes the screen, and 1 to 4 each show a short
 * message while the form stays open.
 */
package com.zenrotro.securetask.ui.apn;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.data.ApnSetting;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrotro.securetask.R;

public class ApnEditActivity extends Activity implements SaveFragment.SaveResultListener {

    /**
     * Taken from the inflated layout by id, so it exists as soon as setContentView has run.
     */
    private SaveFragment saveFragment;

    /**
     * Stays null when creating a new entry; its presence alone decides whether save is told this
     * is a new entry.
     */
    private ApnSetting editSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apnsetting_edit_activity);

        ActionBar actionBar = getActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        saveFragment = (SaveFragment) getFragmentManager().findFragmentById(R.id.saveFragment);

        Intent intent = getIntent();
        // The extra is read again on every creation, including recreation after a configuration
        // change, so hasEditSetting keeps giving the same answer after rotation.
        if (intent != null && intent.hasExtra("edit_device"))
            editSetting = intent.getParcelableExtra("edit_device");

        // Copying only when there is no saved state keeps these values from being pushed again
        // over whatever the fragment kept when the activity was recreated.
        if (savedInstanceState == null) {
            if (editSetting != null) {
                saveFragment.setEntryName(editSetting.getEntryName());
                saveFragment.setApnName(editSetting.getApnName());
                saveFragment.setProxyAddress(editSetting.getProxyAddress());
                saveFragment.setProxyPort(editSetting.getProxyPort());
                saveFragment.setMmsc(editSetting.getMmsc());
                saveFragment.setMmsProxyAddress(editSetting.getMmsProxyAddress());
                saveFragment.setMmsPort(editSetting.getMmsProxyPort());
                saveFragment.setUser(editSetting.getUser());
                saveFragment.setPassword(editSetting.getPassword());
                saveFragment.setAuthType(editSetting.getAuthType());
                saveFragment.setApnType(editSetting.getApnTypeBitmask());
                saveFragment.setOperatorNumeric(editSetting.getOperatorNumeric());
                saveFragment.setProtocol(editSetting.getProtocol());
                saveFragment.setRoamingProtocol(editSetting.getRoamingProtocol());
                saveFragment.setCarrierEnabled(editSetting.isEnabled());
                saveFragment.setNetworkType(editSetting.getNetworkTypeBitmask());
                saveFragment.setMvnoType(editSetting.getMvnoType());
                saveFragment.setApnId(editSetting.getId());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_apnsetting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.save_apn)
            return super.onOptionsItemSelected(item);

        // Example: opened from the add button there is no extra, so editSetting is null and
        // save(true) is called; opened from a list item, save(false) is called.
        saveFragment.save(!hasEditSetting());
        return true;
    }

    private boolean hasEditSetting() {
        return editSetting != null;
    }

    @Override
    public void onApnSaved(int code, ApnSetting setting) {
        // Codes other than 0 to 4 fall through with no effect. For codes 1 to 4 the activity is
        // not finished, so the user can correct the form and save again.
        switch (code) {
            case 0:
                finish();
                break;
            case 1:
                Toast.makeText(this, R.string.apn_already_exist, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, R.string.invalid_apn_conflict, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, R.string.invalid_apn_data, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this, R.string.apn_device_owner_error, Toast.LENGTH_SHORT).show();
                break;
        }

    }
}
