/*
 * Edits an action that targets one app's permission, made of a package name, a permission string
 * and an action chosen from a spinner. initPlugin inflates the layout, wires the buttons, fills
 * the spinner and, on a fresh start with a valid incoming bundle, copies the stored values into
 * the widgets. getBundle and getBlurb read the same widgets back, and save refuses an empty
 * package. The package field is filled by onActivityResult with request code 1, from
 * SelectAppImageActivity. The permission field is filled by onItemSelected with id 2, from
 * ListPickerDialogFragment.
 */
package com.zenrotro.securetask.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.AppsPermissionsRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireAppsPermissionsActivity extends AbstractPluginActivity implements View.OnClickListener,
        ListPickerDialogFragment.ItemSelectionListener {
    /**
     * Package name; it must be non-empty for save to succeed and can be typed, filled from the app
     * picker or set through its variable button.
     */
    private EditText pkgInput;
    /**
     * Holds IntegerNamedValue items; the selected item's value goes into the bundle and its name
     * into the blurb, so initPlugin must set the adapter before either is read.
     */
    private Spinner enableSpinner;
    private EditText permissionInput;

    @Override
    public boolean save() {
        // Only the package is checked; an empty permission still passes.
        if (pkgInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the app picker started by the apps button, and its result carries the package
        // under the "image_result" extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            pkgInput.setText(data.getStringExtra("image_result"));
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null)
                permissionInput.setText(uri.toString());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonApps) {
            startActivityForResult(new Intent(this, SelectAppImageActivity.class), 1);
        } else if (v.getId() == R.id.buttonPermission) {
            // Builds the picker list by reflecting over the constants declared in
            // Manifest.permission and keeping those whose base protection level on this device is
            // dangerous.
            ArrayList<ListPickerDialogFragment.ListItem> dangerousPerms = new ArrayList<>();

            PackageManager pm = getPackageManager();
            try {
                for (Field field : Manifest.permission.class.getDeclaredFields()) {
                    // The fields are static, so the receiver is null; a field holding null is
                    // skipped.
                    String permission = (String)field.get(null);
                    if (permission != null) {
                        // Turns the field name into a label: READ_CONTACTS becomes "read contacts"
                        // and then "Read contacts".
                        String name = field.getName().toLowerCase(Locale.ENGLISH).replace("_", " ");
                        name = name.substring(0, 1).toUpperCase() + name.substring(1);
                        // A constant that no package on the device defines is skipped.
                        PermissionInfo pi;
                        try {
                            pi = pm.getPermissionInfo(permission, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                        // From P, getProtection() gives the base level alone. Older releases mask
                        // the base level out of protectionLevel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (pi.getProtection() == PermissionInfo.PROTECTION_DANGEROUS)
                                dangerousPerms.add(new ListPickerDialogFragment.ListItem(name, permission));
                        } else {
                            if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS)
                                dangerousPerms.add(new ListPickerDialogFragment.ListItem(name, permission));
                        }
                    }
                }

                // The id 2 given here comes back to onItemSelected, which only accepts that
                // id.
                ListPickerDialogFragment perms = ListPickerDialogFragment.newInstance(dangerousPerms, 2,
                        getString(R.string.select_permission));
                perms.show(getFragmentManager(), ListPickerDialogFragment.TAG);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            // The remaining clicks come from the two variable buttons, and the dialog to open is
            // chosen by the view id.
            showVariableDialog(v.getId());
        }
    }

    @Override
    protected String getBlurb() {
        // Arguments are the action name, the package text and the permission text, in that order.
        return getString(R.string.blurb_apps_permissions,
                ((IntegerNamedValue)enableSpinner.getSelectedItem()).getName(),
                pkgInput.getText().toString(), permissionInput.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        return AppsPermissionsRequest.buildAppsPermissionsBundle(this,
                pkgInput.getText().toString(),
                ((IntegerNamedValue)enableSpinner.getSelectedItem()).getValue(),
                permissionInput.getText().toString());
    }

    @Override
    protected int getExtraInt() {
        return 120000;
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Value 3 is the get-status entry, and only that action exposes the status variable, given
        // as the name, a newline, the localized title and a closing newline. Other actions use the
        // inherited list.
        if (((IntegerNamedValue)(enableSpinner.getSelectedItem())).getValue() == 3) {
            List<String> list = new ArrayList<>();
            list.add("%ststatus" + "\n" +
                    getString(R.string.ststatus_title) + "\n");

            return list;
        }
        return super.getExtraVariableNames();
    }

    @Override
    protected List<String> getLocalVariableNames() {
        List<String> list = new ArrayList<>();
        list.add("com.zenrotro.securetask.extra.PKG");
        list.add("com.zenrotro.securetask.extra.PERMISSION");
        return list;
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_apps_permissions);

        pkgInput = findViewById(R.id.editTextPkg);
        enableSpinner = findViewById(R.id.spinnerEnable);
        permissionInput = findViewById(R.id.editTextPermission);

        ImageButton button = findViewById(R.id.buttonApps);
        button.setOnClickListener(this);

        button = findViewById(R.id.buttonVariableApp);
        registerVariableButton(button, pkgInput);
        button.setOnClickListener(this);

        button = findViewById(R.id.buttonVariablePermissions);
        registerVariableButton(button, permissionInput);
        button.setOnClickListener(this);

        button = findViewById(R.id.buttonPermission);
        button.setOnClickListener(this);

        // Values do not follow list order: user choice is 4 at position 3 and get status is 3 at
        // position 4, so stored values are passed to NamedValue.indexOfValue instead of being used
        // as positions.
        List<IntegerNamedValue> data = new ArrayList<>();
        data.add(new IntegerNamedValue(getString(R.string.enable), 0));
        data.add(new IntegerNamedValue(getString(R.string.disable), 1));
        data.add(new IntegerNamedValue(getString(R.string.toggle), 2));
        data.add(new IntegerNamedValue(getString(R.string.user_choice), 4));
        data.add(new IntegerNamedValue(getString(R.string.get_status), 3));

        ArrayAdapter<IntegerNamedValue> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, data);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        enableSpinner.setAdapter(spinnerArrayAdapter);

        // Only a first creation copies the incoming bundle; on recreation inState is non-null and
        // the widgets are left as they are.
        if (inState == null && isBundleValid(intentBundle)) {
            pkgInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.PKG"));
            enableSpinner.setSelection(NamedValue.indexOfValue(spinnerArrayAdapter,
                    intentBundle.getInt("com.zenrotro.securetask.extra.ENABLED")));
            permissionInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.PERMISSION"));
        }
    }

    public FireAppsPermissionsActivity() {
        super(AppsPermissionsRequest.class);
    }

    @Override
    public void onItemSelected(ListPickerDialogFragment.ListItem permission, int id) {
        if (id == 2) {
            // The item's value is the raw permission constant, not its formatted label.
            permissionInput.setText(permission.getValue());
        }
    }
}
