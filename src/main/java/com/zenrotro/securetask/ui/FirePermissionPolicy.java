/*
 * Editor for a permission-policy action with two modes: reading the current policy (value 3) or
 * setting it (value 0) to prompt, auto-deny or auto-grant. The action spinner's listener shows the
 * policy label and spinner only for the set action. getBlurb, getBundle and getExtraVariableNames
 * branch on the same value. In status mode the action offers a %ststatus variable in place of the
 * inherited list.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrotro.securetask.R;

import app.fire.args.ChangePermissionPolicyVerifier;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

public class FirePermissionPolicy extends AbstractPluginActivity implements AdapterView.OnItemSelectedListener
{
	private TextView policyLabel;
	private Spinner actionSpinner;
	private Spinner policySpinner;

	@Override
	protected int getExtraInt()
	{
		return 30000;
	}

	public FirePermissionPolicy()
	{
		super(ChangePermissionPolicyVerifier.class);
	}

	@Override
	public boolean save()
	{
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Value 0 is the set action; any other value hides the policy choice.
		if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0)
		{
			policyLabel.setVisibility(View.VISIBLE);
			policySpinner.setVisibility(View.VISIBLE);
		} else {
			policyLabel.setVisibility(View.GONE);
			policySpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	protected String getBlurb()
	{
		if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0)
		{
			// Only the set action names a policy in the summary.
			return getString(R.string.blurb_perm_set_policy, ((IntegerNamedValue) policySpinner.getSelectedItem()).getName());
		}
		return getString(R.string.blurb_perm_get_policy);
	}

	@Override
	protected Bundle getBundle()
	{
		if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0)
		{
			return ChangePermissionPolicyVerifier.buildChangePermissionPolicy(this,
					((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(), ((IntegerNamedValue) policySpinner.getSelectedItem()).getValue());
		} else {
			// Reading the status sends no policy, so a hidden policy selection is never stored.
			return ChangePermissionPolicyVerifier.buildChangePermissionPolicy(this,
					((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(), null);
		}
	}

	@Override
	protected List<String> getExtraVariableNames()
	{
		// Only the status action, value 3, replaces the inherited variable list.
		if(((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() != 3) {
			return super.getExtraVariableNames();
		}

		List<String> extras = new ArrayList<>();
		extras.add("%ststatus\n" + getString(R.string.ststatus_title) + "\n");
		return extras;
	}

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle extras)
	{
		setContentView(R.layout.fire_permission_policy);
		policyLabel = findViewById(R.id.textView2);
		actionSpinner = findViewById(R.id.spinnerAction);
		policySpinner = findViewById(R.id.spinnerPermissions);

		List<IntegerNamedValue> actionList = new ArrayList<>();
		// Action values are 3 then 0 rather than positions, so restoring matches by value.
		actionList.add(new IntegerNamedValue(getString(R.string.get_status), 3));
		actionList.add(new IntegerNamedValue(getString(R.string.set), 0));
		ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<IntegerNamedValue>(this, android.R.layout.simple_list_item_1,
				actionList);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		actionSpinner.setAdapter(adapter);

		actionSpinner.setOnItemSelectedListener(this);

		List<IntegerNamedValue> policyList = new ArrayList<>();
		// Policy values run 0, 2, 1 in list order, so index and value differ for the last two
		// items. indexOfValue handles this below, e.g. a saved value 1 selects the third item.
		policyList.add(new IntegerNamedValue(getString(R.string.oerm_policy_prompt), 0));
		policyList.add(new IntegerNamedValue(getString(R.string.oerm_policy_auto_deny), 2));
		policyList.add(new IntegerNamedValue(getString(R.string.oerm_policy_auto_grant), 1));

		ArrayAdapter<IntegerNamedValue> policyAdapter = new ArrayAdapter<IntegerNamedValue>(this, android.R.layout.simple_list_item_1,
				policyList);
		policyAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		policySpinner.setAdapter(policyAdapter);

		if (savedInstanceState == null)
		{
			if (isBundleValid(extras))
			{
				int action = extras.getInt("com.zenrotro.securetask.extra.ACTION");
				actionSpinner.setSelection(NamedValue.indexOfValue(adapter, action));
				// Policy extras are read only for the set action. The explicit visibility here
				// matches what onItemSelected shows for value 0.
				if(action == 0) {
					policySpinner.setSelection(NamedValue.indexOfValue(policyAdapter, extras.getInt("com.zenrotro.securetask.extra.PERM_POLICY")));
					policyLabel.setVisibility(View.VISIBLE);
					policySpinner.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
