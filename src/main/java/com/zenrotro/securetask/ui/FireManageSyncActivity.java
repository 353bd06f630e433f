/*
 * Configures a sync action for one account and a sync authority. Accounts are read from
 * AccountManager once the accounts permission is held and shown with their authenticator label.
 * They are reloaded after the permission is granted or after an account is added through the
 * chooser. The authority is typed, filled from a variable, or picked in SyncOwnerDialog for the
 * selected account's type, which reports back through onOwnerSelected. getBundle stores the action
 * code, the account name and type, and the authority.
 */
package com.zenrotro.securetask.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.ManageSyncVerifier;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;
import app.fire.permission.PermissionHelper;
import app.fire.permission.PermissionHost;
import app.sync.SyncOwnerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FireManageSyncActivity extends AbstractPluginActivity implements PermissionHost, View.OnClickListener, SyncOwnerDialog.OwnerSelectedListener {
    /**
     * Only this code is handled locally in onActivityResult; other results go to the base class.
     */
    protected static final int REQUEST_ADD_ACCOUNT = 2;

    private PermissionHelper permissionRequester = new PermissionHelper(this);

    private Spinner actionSpinner;
    private Spinner accountSpinner;
    private EditText authorityInput;
    /**
     * The account taken from the saved extras, kept so it can be selected again after a late
     * account load.
     */
    private Account selectedAccount;

    /**
     * Created in initPlugin before the first loadAccounts call, which fills it.
     */
    private ArrayAdapter<NamedValue<Account>> accountAdapter = null;

    public FireManageSyncActivity() {
        super(ManageSyncVerifier.class);
    }

    /**
     * Loads nothing while the permission is missing. The request uses code 1, and
     * onRequestPermissionsResult repeats the load once the permission is granted.
     */
    private void loadAccounts() {
        Map<String, Integer> permissions = new HashMap<>();
        permissions.put(Manifest.permission.GET_ACCOUNTS, R.string.get_account_reason);
        if (this.permissionRequester.requestMissingPermissions(permissions, 1)) {
            // gather all accounts in a list
            AccountManager accountManager = AccountManager.get(this);

            Account[] androidAccounts = accountManager.getAccounts();

            AuthenticatorDescription[] authDescriptions = accountManager.getAuthenticatorTypes();

            List<NamedValue<Account>> accounts = new ArrayList<>();

            // iterate through all accounts and show each account name with the label of its authenticator
            for (Account anAndroidAccount : androidAccounts) {
                for (AuthenticatorDescription anAuthDescription : authDescriptions) {
                    if (anAndroidAccount.type.equals(anAuthDescription.type)) {
                        try {
                            // A package context is needed because labelId is a resource id in the
                            // authenticator's package, not in this app.
                            Context c = this.createPackageContext(anAuthDescription.packageName, 0);
                            // use the authenticator label when it has one
                            if (anAuthDescription.labelId != 0) {
                                accounts.add(new NamedValue(anAndroidAccount.name + " - " + c.getResources().getString(anAuthDescription.labelId), anAndroidAccount));
                            } else {
                                // otherwise show the account name alone
                                accounts.add(new NamedValue(anAndroidAccount.name, anAndroidAccount));
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            // do nothing, so we don't crash
                        }
                    }
                }
            }

            // Change notifications are turned off during clear and addAll, so the spinner is
            // refreshed once by notifyDataSetChanged instead of after each change.
            accountAdapter.setNotifyOnChange(false);
            accountAdapter.clear();
            accountAdapter.addAll(accounts);
            accountAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean save() {
        // check all fields for correct value
        if (authorityInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        // An empty account list leaves nothing to save, so saving fails with the same message as
        // an empty authority.
        if (accountSpinner.getCount() <= 0) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled add-account chooser falls through to the base class like any other result.
        if (requestCode == REQUEST_ADD_ACCOUNT && resultCode == RESULT_OK) {
            // this is the result from AccountManager
            // reload the list
            loadAccounts();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View v) {
        // if the user clicks on the authority button
        if (v.getId() == R.id.buttonAuthority) {
            // ensure that accounts is not empty
            if (accountSpinner.getCount() <= 0) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return;
            }
            // open the dialog with the account type
            NamedValue<Account> account = (NamedValue<Account>) accountSpinner.getSelectedItem();
            SyncOwnerDialog newFragment = SyncOwnerDialog.newInstance(account.getValue().type);

            // The dialog is added under SyncOwnerDialog.TAG with no container; the picked
            // authority arrives in onOwnerSelected.
            getFragmentManager().beginTransaction().add(newFragment, SyncOwnerDialog.TAG).commit();
        }
        else if (v.getId() == R.id.buttonAddAccount) {
            // This intent will be handled by the Add Account flow.
            Intent intent = AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null);

            // The chooser is opened with no filters; a successful result reloads the account list.
            startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
        }
        else {
            // in this case this is a click on a variable button
            showVariableDialog(v.getId());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Code 1 is the one passed by loadAccounts; any denial leaves the list as it was.
        if (1 == requestCode ) {
            for(int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Selecting again is needed because the account from the extras could not be selected
            // in initPlugin while the list was still empty.
            loadAccounts();
            // reselect the account the user had
            accountSpinner.setSelection(NamedValue.indexOfValue(this.accountAdapter, this.selectedAccount));
        }
    }

    @Override
    protected String getBlurb() {
        NamedValue<Account> elem = (NamedValue<Account>) accountSpinner.getSelectedItem();
        return getString(R.string.blurb_manage_settings, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName(), elem.getValue().name, authorityInput.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        NamedValue<Account> elem = (NamedValue<Account>) accountSpinner.getSelectedItem();
        return ManageSyncVerifier.buildManageSync(this, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(), elem.getValue().name, elem.getValue().type, authorityInput.getText().toString());
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Get sync (0) is the only action that yields a variable; its entry is the name, title and
        // description separated by newlines.
        if(((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0) {
            List<String> names = new ArrayList<>();
            names.add("%stsync\n" + getString(R.string.stsync_title) + "\n" + getString(R.string.stsync_desc));
            return names;
        }
        return super.getExtraVariableNames();
    }

    @Override
    protected List<String> getLocalVariableNames() {
        List<String> names = new ArrayList<>();
        names.add("com.zenrotro.securetask.extra.AUTHORITY");
        return names;
    }

    @Override
    protected int getExtraInt() {
        if(((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0)
            return 10000;
        else
            return super.getExtraInt();
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extras) {
        setContentView(R.layout.fire_manage_sync);

        // get ui elements
        this.actionSpinner = findViewById(R.id.spinnerAction);
        this.accountSpinner = findViewById(R.id.spinnerAccount);
        authorityInput = findViewById(R.id.editTextAuthority);

        // attach the add button listener
        ImageButton addButton = findViewById(R.id.buttonAuthority);
        addButton.setOnClickListener(this);

        // attach the variable button listener
	    ImageButton varButton = findViewById(R.id.buttonVariable);
	    registerVariableButton(varButton, authorityInput);
	    varButton.setOnClickListener(this);

        addButton = findViewById(R.id.buttonAddAccount);
        // The add-account button may be absent from the layout, so it is wired only when found.
        if (addButton != null)
            addButton.setOnClickListener(this);

        // the sync actions
        IntegerNamedValue[] values = new IntegerNamedValue[5];
        values[0] = new IntegerNamedValue(getString(R.string.action_get_sync), 0);
        values[1] = new IntegerNamedValue(getString(R.string.action_force_sync), 1);
        values[2] = new IntegerNamedValue(getString(R.string.action_enable_sync), 2);
        values[3] = new IntegerNamedValue(getString(R.string.action_disable_sync), 3);
        values[4] = new IntegerNamedValue(getString(R.string.action_toggle_sync), 4);

        // create a new array adapter to select the synchronisation value
        ArrayAdapter<IntegerNamedValue> spinnerAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, values);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(spinnerAdapter);

        // create a new array adapter to select the account
        accountAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1);
        accountAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        accountSpinner.setAdapter(accountAdapter);

        loadAccounts();

        // Extras are applied only on a fresh start. Selecting the account here only works if
        // loadAccounts already filled the adapter; otherwise onRequestPermissionsResult selects it
        // later.
        if (state == null && isBundleValid(extras)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerAdapter, extras.getInt("com.zenrotro.securetask.extra.SUB_ACTION")));

            authorityInput.setText(extras.getString("com.zenrotro.securetask.extra.AUTHORITY"));

            this.selectedAccount = new Account(extras.getString("com.zenrotro.securetask.extra.ACCOUNT_NAME"), extras.getString("com.zenrotro.securetask.extra.ACCOUNT_TYPE"));
            if (accountAdapter != null) {
                accountSpinner.setSelection(NamedValue.indexOfValue(accountAdapter, this.selectedAccount));
            }
        }
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionRequester;
    }

    @Override
    public void onOwnerSelected(String result) {
        // retrieve the text input where to print the selected result
        authorityInput.setText(result);
    }
}
