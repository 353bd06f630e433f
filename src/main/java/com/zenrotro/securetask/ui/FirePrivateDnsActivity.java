/*
 * Editor for a private DNS action with three modes: automatic (0), manual with a hostname (1) and
 * reading the status (2). The mode spinner's listener shows the hostname row only in manual mode,
 * and save requires a non-empty hostname there. getBundle and getLocalVariableNames include the
 * host only in that mode. The status mode offers mode and host variables in place of the inherited
 * list.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.PrivateDnsVerifier;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

public class FirePrivateDnsActivity extends AbstractPluginActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	private Spinner modeSpinner;
	private EditText hostField;
	private LinearLayout hostLayout;

	@Override
	protected int getExtraInt()
	{
		return 120000;
	}

	public FirePrivateDnsActivity()
	{
		super(PrivateDnsVerifier.class);
	}

	@Override
	public boolean save()
	{
		// Only manual mode needs a hostname. An empty field there shows a toast and blocks saving.
		if(((IntegerNamedValue)modeSpinner.getSelectedItem()).getValue() == 1)
		{
			if(hostField.getText().toString().isEmpty())
			{
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v)
	{
		// In this file only the hostname variable button registers this listener, so each click
		// here opens the variable dialog for it.
		showVariableDialog(v.getId());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (((IntegerNamedValue) modeSpinner.getSelectedItem()).getValue() == 1)
		{
			hostLayout.setVisibility(View.VISIBLE);
		} else {
			hostLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	protected String getBlurb()
	{
		return getString(R.string.blurb_private_dns, ((IntegerNamedValue) modeSpinner.getSelectedItem()).getName());
	}

	@Override
	protected Bundle getBundle()
	{
		if(((IntegerNamedValue)modeSpinner.getSelectedItem()).getValue() == 1) {
			return PrivateDnsVerifier.buildPrivateDns(this, ((IntegerNamedValue) modeSpinner.getSelectedItem()).getValue(), hostField.getText().toString());
		} else {
			// Other modes pass null, even if the hidden host field still holds text restored from
			// extras.
			return PrivateDnsVerifier.buildPrivateDns(this, ((IntegerNamedValue) modeSpinner.getSelectedItem()).getValue(), null);
		}
	}

	@Override
	protected List<String> getExtraVariableNames()
	{
		if(((IntegerNamedValue) modeSpinner.getSelectedItem()).getValue() != 2)
		{
			return super.getExtraVariableNames();
		}
		List<String> extras = new ArrayList<>();
		// Each entry is a name, title and description separated by newlines; the host entry has an
		// empty description.
		extras.add("%stmode\n" + getString(R.string.dns_mode) + "\n" + getString(R.string.dns_mode_details));
		extras.add("%sthost\n" + getString(R.string.dns_host) + "\n");
		return extras;
	}

	@Override
	protected List<String> getLocalVariableNames()
	{
		List<String> locals = new ArrayList<>();
		// The hostname key is listed only in manual mode, the same condition under which getBundle
		// sends the host.
		if(((IntegerNamedValue) modeSpinner.getSelectedItem()).getValue() == 1) {
			locals.add("com.zenrotro.securetask.extra.HOSTNAME");
		}
		return locals;
	}

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle extras)
	{
		setContentView(R.layout.fire_private_dns);
		modeSpinner = findViewById(R.id.spinnerEnable);
		hostField = findViewById(R.id.editTextHost);
		hostLayout = findViewById(R.id.layoutHost);
		ImageButton variableButton = findViewById(R.id.buttonVariableHost);
		variableButton.setOnClickListener(this);
		registerVariableButton(variableButton, hostField);

		List<IntegerNamedValue> adapterList = new ArrayList<>();
		adapterList.add(new IntegerNamedValue(getString(R.string.dns_auto), 0));
		adapterList.add(new IntegerNamedValue(getString(R.string.dns_manual), 1));
		adapterList.add(new IntegerNamedValue(getString(R.string.dns_status), 2));

		ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, adapterList);

		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		modeSpinner.setAdapter(adapter);
		modeSpinner.setOnItemSelectedListener(this);

		if (savedInstanceState == null)
		{
			if(isBundleValid(extras)) {
				// The mode is restored by value from the ACTION key. The host text is restored
				// whatever the mode, but it is only sent when manual mode is selected.
				modeSpinner.setSelection(NamedValue.indexOfValue(adapter, extras.getInt("com.zenrotro.securetask.extra.ACTION")));
				hostField.setText(extras.getString("com.zenrotro.securetask.extra.HOSTNAME"));
			}
		}
	}
}
