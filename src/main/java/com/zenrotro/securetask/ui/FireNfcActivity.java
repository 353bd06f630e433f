/*
 * Editor for an NFC action whose spinner offers enable, disable and toggle, stored as values 0, 1
 * and 2. getBundle and getBlurb read the selected item directly, and since there is nothing to
 * validate, save always accepts.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.NfcActionVerifier;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

public class FireNfcActivity extends AbstractPluginActivity
{
	private Spinner actionSpinner;

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle extras)
	{
		setContentView(R.layout.fire_nfc);
		actionSpinner = findViewById(R.id.spinnerAction);

		// These values, not list positions, are what the bundle stores and what restoring matches
		// against.
		List<IntegerNamedValue> actionList = new ArrayList<>();
		actionList.add(new IntegerNamedValue(getString(R.string.enable), 0));
		actionList.add(new IntegerNamedValue(getString(R.string.disable), 1));
		actionList.add(new IntegerNamedValue(getString(R.string.toggle), 2));

		ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				actionList);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		actionSpinner.setAdapter(adapter);

		if(savedInstanceState == null && isBundleValid(extras)) {
			// Restoring by stored value rather than by position keeps saved choices correct if the
			// list is reordered.
			actionSpinner.setSelection(NamedValue.indexOfValue(adapter, extras.getInt("com.zenrotro.securetask.extra.NFC_STATE")));
		}
	}

	@Override
	protected int getExtraInt()
	{
		return 30000;
	}

	public FireNfcActivity()
	{
		super(NfcActionVerifier.class);
	}

	@Override
	public boolean save()
	{
		return true;
	}

	@Override
	protected String getBlurb()
	{
		return ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName();
	}

	@Override
	protected Bundle getBundle()
	{
		// Only the selected value goes into the bundle, while its display name serves as the
		// summary.
		return NfcActionVerifier.buildNfcAction(this, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue());
	}
}
