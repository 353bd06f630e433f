/*
 * Configuration screen for a reboot action that has no options: initPlugin finishes the activity
 * at once, save always succeeds, and getBundle builds the bundle with no parameters.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;

import com.zenrotro.securetask.R;

import app.fire.args.RebootVerifier;

public class FireRebootActivity extends AbstractPluginActivity
{
	public FireRebootActivity()
	{
		super(RebootVerifier.class);
	}

	@Override
	public boolean save()
	{
		return true;
	}

	@Override
	protected String getBlurb()
	{
		return getString(R.string.blurb_reboot);
	}

	@Override
	protected Bundle getBundle()
	{
		return RebootVerifier.buildReboot(this);
	}

	@Override
	protected int getExtraInt()
	{
		return 30000;
	}

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle extras)
	{
		finish();
	}

}
