/*
 * Editor screen for a network-usage plugin action. The user picks a connection type, enters start
 * and end values, and on multi-SIM devices can also enter an optional phone number. Start and end
 * can be typed integers, variable references, or seconds filled in by a time picker. initPlugin
 * builds the views, shows or hides the SIM controls by phone count, requests the phone-state
 * permission, prompts for usage access and restores saved extras. save validates the two fields,
 * and getBundle, getBlurb and the variable-name methods turn the widget state into the stored
 * configuration.
 */
package com.zenrotro.securetask.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.NetworkUsageVerifier;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;
import app.fire.permission.PermissionHelper;
import app.fire.permission.PermissionHost;

import sim.PermissionDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import time.SummaryReceiver;
import time.TimeDialogFragment;

public class FireNetworkUsage extends AbstractPluginActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, PermissionDialogFragment.PermissionResultListener, PermissionHost, SummaryReceiver
{
	private Spinner typeSpinner;
	private EditText startField;
	private EditText endField;
	private EditText numberField;
	private TextView numberLabel;
	private ImageButton simButton;
	private ImageButton cardButton;
	private TelephonyManager telephonyManager;
	/**
	 * Kept so a dialog already on screen can be dismissed before a new one is shown, and again in
	 * onDestroy, so at most one such dialog is attached to this activity.
	 */
	private AlertDialog usageDialog;
	/**
	 * Created in the constructor, before initPlugin runs, so the permission requests in initPlugin
	 * and onClick already have a helper. getPermissionHelper returns this same instance.
	 */
	private PermissionHelper permissionHelper;

	public FireNetworkUsage()
	{
		super(NetworkUsageVerifier.class);
		this.permissionHelper = new PermissionHelper(this);
	}

	@Override
	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	private void showUsageAccessDialog()
	{
		if(usageDialog != null && usageDialog.isShowing()) {
			usageDialog.dismiss();
		}
		// The positive button opens the system Usage Access settings screen. Any exception from
		// starting it is caught and ignored, so the dialog simply closes.
		usageDialog = new AlertDialog.Builder(this).setTitle(R.string.permission_dialog_title)
				.setMessage(R.string.usage_perm_dialog)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
						} catch(Exception e) {
						}
					}
				})
				.create();
		usageDialog.show();
	}

	/**
	 * Both fields must be non-empty, and each must be an integer or a variable reference. When
	 * both are integers, the end must not be below the start.
	 */
	@Override
	public boolean save()
	{
		String startInput = startField.getText().toString();
		String endInput = endField.getText().toString();

		if(startInput.isEmpty() || endInput.isEmpty()) {
			Toast.makeText(FireNetworkUsage.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		int startValue = 0, endValue;
		// The accepted variable form is '%' followed by a name of at least two word characters
		// that neither starts nor ends with '_'. It may be followed by a numeric index in
		// parentheses or by another such variable in parentheses, e.g. "%ab", "%ab(3)" or
		// "%ab(%cd)".
		try {
			startValue = Integer.parseInt(startInput);
		} catch(NumberFormatException e) {
			// not a number: only a variable reference is accepted
			if(!startInput.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
				Toast.makeText(FireNetworkUsage.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
			// A variable start sets startValue to the smallest int, so the end-before-start check
			// below can never reject a numeric end. For example, start "%ab" with end "50" passes,
			// while start "100" with end "50" fails.
			startValue = Integer.MIN_VALUE;
		}
		try {
			endValue = Integer.parseInt(endInput);
			if (endValue < startValue) {
				Toast.makeText(FireNetworkUsage.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch(NumberFormatException e) {
			// A variable end skips the ordering check entirely, since there is no number to
			// compare.
			if(!endInput.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
				Toast.makeText(FireNetworkUsage.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onTimeSet(boolean isStart, long time) {
		if(isStart) {
			// time is in milliseconds, so dividing by 1000 stores whole seconds, e.g. 90500
			// becomes "90". Locale.US keeps the digits ASCII whatever the device locale.
			startField.setText(String.format(Locale.US, "%d", time/1000));
		} else {
			endField.setText(String.format(Locale.US, "%d", time/1000));
		}
	}

	@Override
	public void setSummaryText(String summary) {
		// numberField may be absent from the layout, in which case the summary is dropped.
		if(numberField != null) {
			numberField.setText(summary);
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.imageButtonSim)
		{
			Map<String, Integer> requestedPermissions = new HashMap<>();
			requestedPermissions.put(Manifest.permission.READ_PHONE_STATE, R.string.reason_phone_perm);
			// The permission fragment is shown only when the helper's request call for
			// READ_PHONE_STATE returns true.
			if(permissionHelper.requestMissingPermissions(requestedPermissions, 1)) {
				new PermissionDialogFragment().show(getFragmentManager(), PermissionDialogFragment.TAG);
			}
		} else if(view.getId() == R.id.startButton || view.getId() == R.id.endButton) {
			// The same picker serves both fields. The flag tells it which field to fill through
			// onTimeSet.
			TimeDialogFragment.newInstance(view.getId() == R.id.startButton).show(getFragmentManager(), TimeDialogFragment.TAG);
		} else {
			// Any other button id opens the variable dialog for that view.
			showVariableDialog(view.getId());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(usageDialog != null && usageDialog.isShowing()) {
			usageDialog.dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Guards layouts that lack the SIM controls.
		if (numberField == null || numberLabel == null || simButton == null) {
			return;
		}
		// Single-SIM devices keep the controls hidden, as initPlugin left them.
		if(telephonyManager.getPhoneCount() <= 1) {
			return;
		}
		// The SIM controls are shown for TYPE_MOBILE and hidden for every other type. cardButton
		// is optional in the layout.
		if (((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue() == ConnectivityManager.TYPE_MOBILE)
		{
			numberField.setVisibility(View.VISIBLE);
			numberLabel.setVisibility(View.VISIBLE);
			simButton.setVisibility(View.VISIBLE);
			if(cardButton != null) {
				cardButton.setVisibility(View.VISIBLE);
			}
		} else {
			numberField.setVisibility(View.GONE);
			numberLabel.setVisibility(View.GONE);
			simButton.setVisibility(View.GONE);
			if(cardButton != null) {
				cardButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Whatever the phone-state result, usage access is checked next, and the settings prompt
		// appears if it is missing.
		if(!permissionHelper.hasUsageAccess())
		{
			showUsageAccessDialog();
		}
	}

	@Override
	protected String getBlurb()
	{
		// The summary combines the selected type's display name with the raw start and end text,
		// so variable references appear as typed.
		return getString(R.string.blurb_network_usage, ((IntegerNamedValue) typeSpinner.getSelectedItem()).getName(),
				startField.getText().toString(), endField.getText().toString());
	}

	@Override
	protected Bundle getBundle()
	{
		// The number is sent only while its field is visible. A number left over from an earlier
		// mobile selection is passed as null for other types or on single-SIM devices.
		if (numberField != null && numberField.getVisibility() == View.VISIBLE) {
			return NetworkUsageVerifier.buildNetworkUsage(this,
					((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue(),
					startField.getText().toString(), endField.getText().toString(),
					numberField.getText().toString());
		}
		return NetworkUsageVerifier.buildNetworkUsage(this,
				((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue(),
				startField.getText().toString(), endField.getText().toString(),
				null);
	}

	@Override
	protected List<String> getExtraVariableNames()
	{
		// Each entry holds a variable name, a newline, its title and a trailing newline, leaving
		// the description section empty.
		List<String> extras = new ArrayList<>();
		extras.add("%sttx\n" + getString(R.string.sttx_title) + "\n");
		extras.add("%strx\n" + getString(R.string.strx_title) + "\n");
		return extras;
	}

	@Override
	protected List<String> getLocalVariableNames()
	{
		List<String> locals = new ArrayList<>();
		// These keys are the same ones initPlugin reads back from the saved extras.
		locals.add("com.zenrotro.securetask.extra.START");
		locals.add("com.zenrotro.securetask.extra.END");
		// The phone-number key is listed only when the field is visible and has text.
		if(numberField != null && !numberField.getText().toString().isEmpty() && numberField.getVisibility() == View.VISIBLE) {
			locals.add("com.zenrotro.securetask.extra.PHONE_NUMBER");
		}
		return locals;
	}

	@Override
	protected int getExtraInt()
	{
		return 30000;
	}

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle extras)
	{
		setContentView(R.layout.fire_network_usage);
		typeSpinner = findViewById(R.id.spinnerType);
		startField = findViewById(R.id.editTextStart);
		endField = findViewById(R.id.editTextStop);
		numberField = findViewById(R.id.editTextNumber);
		numberLabel = findViewById(R.id.textView4);
		simButton = findViewById(R.id.imageButtonSim);
		ImageButton startVarButton = findViewById(R.id.buttonVariableStart);
		// registerVariableButton pairs each variable button with its field. Clicks on these ids
		// fall through to showVariableDialog in onClick's last branch.
		registerVariableButton(startVarButton, startField);
		startVarButton.setOnClickListener(this);
		ImageButton endVarButton = findViewById(R.id.buttonVariableEnd);
		registerVariableButton(endVarButton, endField);
		endVarButton.setOnClickListener(this);

		ImageButton startButton = findViewById(R.id.startButton);
		startButton.setOnClickListener(this);
		ImageButton endButton = findViewById(R.id.endButton);
		endButton.setOnClickListener(this);

		// The card button may be missing from the layout, hence the null check before pairing it
		// with numberField.
		cardButton = findViewById(R.id.buttonVariableCard);
		if(cardButton != null) {
			registerVariableButton(cardButton, numberField);
			cardButton.setOnClickListener(this);
		}

		// Spinner items carry ConnectivityManager type constants. Saved configurations store the
		// constant, not the spinner position.
		IntegerNamedValue[] types = new IntegerNamedValue[] {
				new IntegerNamedValue(getString(R.string.type_mobile), ConnectivityManager.TYPE_MOBILE),
				new IntegerNamedValue(getString(R.string.type_bluetooth), ConnectivityManager.TYPE_BLUETOOTH),
				new IntegerNamedValue(getString(R.string.type_ethernet), ConnectivityManager.TYPE_ETHERNET),
				new IntegerNamedValue(getString(R.string.type_vpn), ConnectivityManager.TYPE_VPN),
				new IntegerNamedValue(getString(R.string.type_wifi), ConnectivityManager.TYPE_WIFI),
				new IntegerNamedValue(getString(R.string.type_wimax), ConnectivityManager.TYPE_WIMAX)};

		ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, types);

		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		typeSpinner.setAdapter(adapter);

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// the phone number selection only applies to multi-SIM devices
		if (telephonyManager == null || telephonyManager.getPhoneCount() <= 1
				|| numberField == null || numberLabel == null || simButton == null) {
			// Without multi-SIM support, the SIM controls are hidden if present, and neither the
			// spinner listener nor the SIM button listener is attached.
			if(numberField != null && numberLabel != null && simButton != null) {
				numberField.setVisibility(View.GONE);
				numberLabel.setVisibility(View.GONE);
				simButton.setVisibility(View.GONE);
				if(cardButton != null) {
					cardButton.setVisibility(View.GONE);
				}
			}
		} else {
			// Multi-SIM devices start with the controls visible. The spinner listener attached
			// here hides them again for non-mobile types.
			numberField.setVisibility(View.VISIBLE);
			numberLabel.setVisibility(View.VISIBLE);
			simButton.setVisibility(View.VISIBLE);
			typeSpinner.setOnItemSelectedListener(this);
			simButton.setOnClickListener(this);
		}

		// Permission prompts and restoring extras happen only on first creation, not after
		// recreation from saved state.
		if (savedInstanceState == null)
		{
			Map<String, Integer> requestedPermissions = new HashMap<>();
			requestedPermissions.put(Manifest.permission.READ_PHONE_STATE, R.string.reason_phone_perm);
			// Usage access is checked right away only when the phone-state request call returns
			// true. onRequestPermissionsResult performs the same check.
			if(permissionHelper.requestMissingPermissions(requestedPermissions, 1))
			{
				if(!permissionHelper.hasUsageAccess())
				{
					showUsageAccessDialog();
				}
			}

			if (isBundleValid(extras))
			{
				// The selection is restored by type value through indexOfValue, so it does not
				// depend on spinner order.
				typeSpinner.setSelection(NamedValue.indexOfValue(adapter, extras.getInt("com.zenrotro.securetask.extra.TYPE")));
				startField.setText(extras.getString("com.zenrotro.securetask.extra.START"));
				endField.setText(extras.getString("com.zenrotro.securetask.extra.END"));
				if(numberField != null) {
					numberField.setText(extras.getString("com.zenrotro.securetask.extra.PHONE_NUMBER"));
				}

			}
		}
	}
}
