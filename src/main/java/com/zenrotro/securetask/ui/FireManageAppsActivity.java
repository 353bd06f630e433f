/*
 * Configures an app-management action made of an action code, an enable sub-action, a package name
 * and, for installs, an APK path. The selected action code decides which inputs are shown and what
 * blurb, bundle and variables are produced, and NamedValue.indexOfValue maps stored codes back to
 * spinner positions. Choosing an APK runs a flow chain: storage permission, then the "defroot"
 * access, then the "defsdcard" access, then the document picker. Each stage that needs the user
 * launches a request and stops. onRequestPermissionsResult and onActivityResult then resume the
 * chain by handing flowController.current() to the matching step.
 */
package com.zenrotro.securetask.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import storage.AccessCheck;
import storage.RootAccessHelper;
import app.fire.args.ManageAppsVerifier;
import flow.FlowController;
import flow.FlowEvent;
import flow.FlowFactory;
import flow.FlowState;
import flow.FlowStep;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;
import app.fire.permission.PermissionHelper;
import app.fire.permission.PermissionHost;

import java.util.ArrayList;
import java.util.List;

public class FireManageAppsActivity extends AbstractPluginActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, PermissionHost {
    /**
     * These codes separate the four kinds of results in onActivityResult. REQUEST_FROM_APPS and
     * REQUEST_FROM_FILE fill inputs, while REQUEST_ROOT and REQUEST_SD_CARD resume the flow.
     */
    private static final int REQUEST_FROM_APPS = 1;
    private static final int REQUEST_FROM_FILE = 2;
    private static final int REQUEST_ROOT = 3;
    private static final int REQUEST_SD_CARD = 4;

    private RootAccessHelper rootHelper;
    /**
     * Exposed through getPermissionHelper for the PermissionHost interface; onAskPermission uses
     * it to issue the storage permission request.
     */
    private PermissionHelper permissionRequester = new PermissionHelper(this);
    private FlowController flowController;

    /**
     * States of the file-picking flow. Each gets a handler in setupFlow except ABORT, so reaching
     * ABORT runs no code in this class.
     */
    private FlowState abortState = FlowFactory.createState("ABORT");
    private FlowState askPermissionState = FlowFactory.createState("ASK_PERMISSION");
    private FlowState askPrimaryStorageState = FlowFactory.createState("ASK_PRIMARY_STORAGE");
    private FlowState askSdStorageState = FlowFactory.createState("ASK_SD_STORAGE");
    private FlowState showFilePickerState = FlowFactory.createState("SHOW_FILE_PICKER");

    /**
     * Steps move the flow from one state to the next; the state handlers and the result callbacks
     * call handle on them to go on.
     */
    private FlowStep permissionGrantedStep = FlowFactory.createStep();
    private FlowStep permissionDeniedStep = FlowFactory.createStep();
    private FlowStep primaryStorageStep = FlowFactory.createStep();
    private FlowStep sdStorageStep = FlowFactory.createStep();

    private LinearLayout subActionLayout;
    private Spinner actionSpinner;
    private Spinner enableSpinner;
    private EditText packageInput;

    private LinearLayout filePathLayout;
    private EditText pathInput;

    /**
     * Returns true when the flow may continue now: either the "defroot" access is already granted,
     * or launching the request intent threw. Returns false after launching the request, in which
     * case the REQUEST_ROOT branch of onActivityResult resumes the flow.
     */
    private boolean ensureRootAccess() {
        AccessCheck requestCheck = rootHelper.findAccess("defroot");
        // A null check result counts as not granted.
        boolean granted = requestCheck != null && requestCheck.isGranted(this);
        if (!granted) {
            try {
                Intent intent = rootHelper.createPrimaryIntent(this);
                startActivityForResult(intent, REQUEST_ROOT);
                // we have no access yet
                return false;
            } catch (Exception ex) {
                // the request cannot be made, go on without it
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same contract as ensureRootAccess, but for the "defsdcard" access. The check only applies
     * from Android Q; earlier versions, and a helper that returns no request intent, let the flow
     * continue at once.
     */
    private boolean ensureSdCardAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        AccessCheck requestCheck = rootHelper.findAccess("defsdcard");
        boolean granted = requestCheck != null && requestCheck.isGranted(this);
        if (granted) {
            return true;
        }
        Intent requestIntent = rootHelper.createSdcardIntent(this);
        if (requestIntent == null) {
            return true;
        }
        try {
            startActivityForResult(requestIntent, REQUEST_SD_CARD);
            // we have no access
            return false;
        } catch (Exception ex) {
            // ignore any error
            return true;
        }
    }

    public FireManageAppsActivity() {
        super(ManageAppsVerifier.class);
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extras) {
        setContentView(R.layout.fire_manage_apps);

        // get ui elements
        this.actionSpinner = findViewById(R.id.spinnerAction);
        packageInput = findViewById(R.id.editTextPkg);
        enableSpinner = findViewById(R.id.spinnerEnable);
        subActionLayout = findViewById(R.id.layoutSubAction);

        filePathLayout = findViewById(R.id.layoutFilePath);
        pathInput = findViewById(R.id.editTextPath);

        // attach the add button listener
        ImageButton addButton = findViewById(R.id.buttonApps);
        addButton.setOnClickListener(this);

        // attach the variable button listener
        ImageButton varButton = findViewById(R.id.buttonVariableApp);
        registerVariableButton(varButton, packageInput);
        // Both variable buttons use this activity as listener; onClick forwards their ids to
        // showVariableDialog.
        varButton.setOnClickListener(this);

        // attach the variable button listener
        varButton = findViewById(R.id.buttonVariablePath);
        registerVariableButton(varButton, pathInput);
        varButton.setOnClickListener(this);

        // attach the file button listener
        ImageButton pathButton = findViewById(R.id.buttonFile);
        pathButton.setOnClickListener(this);

        // Action codes are fixed, but their positions depend on the API level. On Android P the
        // list runs freeze 0, soft kill 2, uninstall 5, install 4, clear data 6, block data 7,
        // block uninstall 1, hide 3, hard kill 8, while on Android M only 5, 4, 1, 3 and 8 appear.
        // Code therefore compares values, not positions.
        List<IntegerNamedValue> items = new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            items.add(new IntegerNamedValue(getString(R.string.freeze), 0));
            items.add(new IntegerNamedValue(getString(R.string.soft_kill), 2));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            items.add(new IntegerNamedValue(getString(R.string.uninstall), 5));
            items.add(new IntegerNamedValue(getString(R.string.install), 4));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            items.add(new IntegerNamedValue(getString(R.string.clear_data_cache), 6));
            items.add(new IntegerNamedValue(getString(R.string.block_mobile_data), 7));
        }
        items.add(new IntegerNamedValue(getString(R.string.block_uninstall), 1));
        items.add(new IntegerNamedValue(getString(R.string.hide), 3));
        items.add(new IntegerNamedValue(getString(R.string.hard_kill), 8));
        ArrayAdapter<IntegerNamedValue> spinnerAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(spinnerAdapter);
        // Selecting an action switches which input rows are visible, through onItemSelected.
        actionSpinner.setOnItemSelectedListener(this);

        // Enable sub-action codes are 0 enable, 1 disable, 2 toggle and 3 get status;
        // getExtraVariableNames checks for code 3.
        List<IntegerNamedValue> enableItems = new ArrayList<>();
        enableItems.add(new IntegerNamedValue(getString(R.string.enable), 0));
        enableItems.add(new IntegerNamedValue(getString(R.string.disable), 1));
        enableItems.add(new IntegerNamedValue(getString(R.string.toggle), 2));
        enableItems.add(new IntegerNamedValue(getString(R.string.get_status), 3));
        ArrayAdapter<IntegerNamedValue> enableSpinnerAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, enableItems);
        enableSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        enableSpinner.setAdapter(enableSpinnerAdapter);

        // The helper is created before setupFlow, and so before any flow handler can run, since
        // ensureRootAccess and ensureSdCardAccess use it.
        rootHelper = new RootAccessHelper(this);

        // setupFlow must run before restore, because it creates flowController.
        setupFlow();

        // A non-null state means the activity was recreated: the flow position is restored and the
        // extras are not reapplied.
        if (state != null) {
            flowController.restore(state);
        }

        if (state == null && isBundleValid(extras)) {
            // Stored codes are turned back into spinner positions, because positions vary with the
            // API level.
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerAdapter, extras.getInt("com.zenrotro.securetask.extra.TYPE")));
            packageInput.setText(extras.getString("com.zenrotro.securetask.extra.PKG"));
            enableSpinner.setSelection(NamedValue.indexOfValue(enableSpinnerAdapter, extras.getInt("com.zenrotro.securetask.extra.ENABLED")));
            pathInput.setText(extras.getString("com.zenrotro.securetask.extra.PATH"));
        }

    }

    private void setupFlow() {
        // The chain works like this: a granted permission moves to ASK_PRIMARY_STORAGE, that step
        // moves to ASK_SD_STORAGE, and that step leads to SHOW_FILE_PICKER. A denied permission
        // leads to ABORT.
        flowController = FlowFactory.create(askPermissionState , "main")

                .root(

                        permissionGrantedStep
                                .bind(askPrimaryStorageState)
                                .then(

                                        primaryStorageStep
                                                .bind(askSdStorageState)
                                                .then(
                                                        sdStorageStep
                                                                .bindTo(showFilePickerState)
                                                )

                                ),

                        permissionDeniedStep
                                .bindTo(abortState)


                ).build();


        // Handlers are attached after build, one per state that has work. Each handler either
        // advances its step at once or waits for a callback to do so.
        askPermissionState.addHandler(this::onAskPermission);

        askPrimaryStorageState.addHandler(this::onAskPrimaryStorage);

        askSdStorageState.addHandler(this::onAskSdStorage);

        showFilePickerState.addHandler(this::onShowFilePicker);
    }

    private void onAskPermission(FlowState state, FlowEvent event) {
        // From Android 13 the write-storage permission is not requested, and the flow moves
        // straight on to the primary storage step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            boolean granted = permissionRequester.requestMissingPermissions(
                    PermissionHelper.toPermissionMap(
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            }),
                    1);
            // When not granted, the answer arrives in onRequestPermissionsResult.
            if (granted) {
                permissionGrantedStep.handle(event);
            }
        } else {
            // granted
            permissionGrantedStep.handle(event);
        }
    }

    private void onAskPrimaryStorage(FlowState state, FlowEvent event) {
        // check that the user never denied us the grant
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This flag is written in onActivityResult when the user cancels the "defroot" request.
        // Once it is set, the request is skipped and the flow moves on without the access.
        boolean doNotAskAgain = prefs.getBoolean("primary_no_grant", false);
        if (doNotAskAgain) {
            primaryStorageStep.handle(event);
        } else {
            if (ensureRootAccess())
                primaryStorageStep.handle(event);
        }
    }

    private void onAskSdStorage(FlowState state, FlowEvent event) {
        // check that the user never denied us the grant
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean doNotAskAgain = prefs.getBoolean("sdcard_no_grant", false);
        if (doNotAskAgain) {
            sdStorageStep.handle(event);
        } else {
            // The SD stage follows the same pattern with the "sdcard_no_grant" flag and
            // ensureSdCardAccess; a false result leaves the flow waiting for REQUEST_SD_CARD.
            if (ensureSdCardAccess())
                sdStorageStep.handle(event);
        }
    }

    private void onShowFilePicker(FlowState state, FlowEvent event) {
        // Opens the system document picker limited to openable local documents with the MIME type
        // registered for the "apk" extension. The chosen URI comes back under REQUEST_FROM_FILE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk"));

        startActivityForResult(intent, REQUEST_FROM_FILE);
    }

    @Override
    public boolean save() {
        // check all fields for correct value
        if (packageInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The app picker result is only used when the picker returned OK.
        if (requestCode == REQUEST_FROM_APPS && resultCode == RESULT_OK) {
            // this is the result from SelectAppImageActivity
            packageInput.setText(intent.getStringExtra("image_result"));
        } else if (requestCode == REQUEST_FROM_FILE) {
            if (resultCode == RESULT_OK) {
                // The URI is stored in the path field as its string form; a cancelled pick or a
                // missing URI leaves the field unchanged.
                Uri uri = intent.getData();
                if (uri != null) {
                    pathInput.setText(uri.toString());
                }
            }
        } else if (requestCode == REQUEST_ROOT) {
            if (resultCode == RESULT_OK) {
                // A granted answer is stored under "defroot" so that ensureRootAccess finds it
                // next time.
                rootHelper.saveAccess(this, "defroot", intent);
            }
            if (resultCode == RESULT_CANCELED) {
                // the user never wants me to ask again
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("primary_no_grant", true).apply();
            }
            // The flow resumes whatever the outcome, so a refusal still leads on to the SD card
            // stage and then to the picker.
            primaryStorageStep.handle(flowController.current());
        } else if (requestCode == REQUEST_SD_CARD) {
            if (resultCode == RESULT_OK) {
                rootHelper.saveAccess(this, "defsdcard", intent);
            }
            if (resultCode == RESULT_CANCELED) {
                // the user never wants me to ask again
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("sdcard_no_grant", true).apply();
            }
            // The SD stage likewise advances after any result, which opens the file picker.
            sdStorageStep.handle(flowController.current());
        }
        // The base class also receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        // The file button starts the permission flow from its first state with a fresh event. Any
        // other clicked view is one of the two variable buttons registered in initPlugin.
        if (v.getId() == R.id.buttonApps) {
            // attach to the list of applications
            Intent intent = new Intent(FireManageAppsActivity.this, SelectAppImageActivity.class);
            startActivityForResult(intent, REQUEST_FROM_APPS);
        }
        else if (v.getId() == R.id.buttonFile) {
            // ask for the needed access, then pick the apk file
            flowController.start(new FlowEvent());
        } else {
            // in this case this is a click on a variable button
            showVariableDialog(v.getId());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // A single denial sends the flow to ABORT; it moves on to the primary storage stage only
        // when every result is granted.
        for(int grantResult : grantResults) {
            if(grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionDeniedStep.handle(flowController.current());
                return;
            }
        }
        permissionGrantedStep.handle(flowController.current());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the selected item's value code rather than its position. Codes 0, 1, 3 and 7 show
        // the enable sub-action; codes 2, 5, 6 and 8 show neither extra row; code 4 (install)
        // shows only the path row.
        switch (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue()) {
            case 0:
            case 1:
            case 3:
            case 7:
                subActionLayout.setVisibility(View.VISIBLE);
                filePathLayout.setVisibility(View.GONE);
                break;
            case 2:
            case 5:
            case 6:
            case 8:
                subActionLayout.setVisibility(View.GONE);
                filePathLayout.setVisibility(View.GONE);
                break;
            case 4:
                subActionLayout.setVisibility(View.GONE);
                filePathLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // can't happen as the user cannot unselect
    }

    @Override
    protected String getBlurb() {
        int actionNumber = ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        // Codes 4, 8, 5 and 2 use the short blurb with the action name and package; other codes
        // also name the chosen enable sub-action.
        if(actionNumber == 4
                || actionNumber == 8
                || actionNumber == 5
                || actionNumber == 2) {
            return getString(R.string.blurb_manage_apps_no_act, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName(), packageInput.getText().toString());
        } else {
            return getString(R.string.blurb_manage_apps, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName(),
                    ((IntegerNamedValue) enableSpinner.getSelectedItem()).getName(), packageInput.getText().toString());
        }
    }

    @Override
    protected int getExtraInt() {
        return 120000;
    }

    @Override
    protected Bundle getBundle() {
        int actionNumber = ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        // The bundle carries the path only for install (4). Codes 2, 8, 5 and 6 carry no enable
        // value, and the remaining codes carry the enable value with no path.
        if(actionNumber == 4)
            return ManageAppsVerifier.buildManageApps(this, actionNumber, packageInput.getText().toString(), null, pathInput.getText().toString());
        else if(actionNumber == 2
                || actionNumber == 8
                || actionNumber == 5
                || actionNumber == 6)
            return ManageAppsVerifier.buildManageApps(this, actionNumber, packageInput.getText().toString(), null, null);
        else
            return ManageAppsVerifier.buildManageApps(this, actionNumber, packageInput.getText().toString(), ((IntegerNamedValue) enableSpinner.getSelectedItem()).getValue(), null);
    }

    @Override
    protected List<String> getExtraVariableNames() {
        int actionNumber = ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        int enabledNumber = ((IntegerNamedValue) enableSpinner.getSelectedItem()).getValue();
        // A status variable is offered when the action is outside 2, 8, 5 and 6 and get status (3)
        // is chosen, for example hide (3) with get status; otherwise the base list is used.
        if(actionNumber != 2
                && actionNumber != 8
                && actionNumber != 5
                && actionNumber != 6
                && enabledNumber == 3) {
            List<String> names = new ArrayList<>();
            names.add("%ststatus\n" + getString(R.string.ststatus_title) + "\n");
            return names;
        } else {
            return super.getExtraVariableNames();
        }
    }

    @Override
    protected List<String> getLocalVariableNames() {
        List<String> names = new ArrayList<>();

        // The package field is always listed; the path field is listed only for install, matching
        // the row that install shows.
        names.add("com.zenrotro.securetask.extra.PKG");

        if(((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 4)
            names.add("com.zenrotro.securetask.extra.PATH");

        return names;
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionRequester;
    }
}
