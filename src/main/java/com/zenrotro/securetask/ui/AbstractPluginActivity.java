/*
 * Serves as the base for a plugin edit screen that a host app opens with Locale-style intent
 * extras. onCreate scrubs the incoming intent and its bundle extra, fills the variable list when
 * the host supports relevant variables, and then hands the bundle to the subclass through
 * initPlugin. The save and home menu items finish only when save() accepts the input. finish()
 * then builds a result intent from getBundle() and getBlurb(), plus any replace keys, relevant
 * variables and timeout the host supports. Registered button and EditText pairs let a variable
 * picker insert names at the cursor.
 */
package com.zenrotro.securetask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.securetask.R;

import args.ArgumentHelper;
import app.fire.args.CommandRequest;
import app.variable.Variable;
import app.variable.VariableSelectDialog;
import helper.SubtitleHelper;
import plugin.FeedbackHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPluginActivity extends Activity implements VariableSelectDialog.VariableSelectListener {
	/**
	 * Set by finishWithoutSaving or the don't-save menu item. When true, finish() never calls
	 * setResult, so the host gets the default RESULT_CANCELED.
	 */
	private boolean dontSave = false;
    /**
     * Offered by the variable picker dialog, and filled in onCreate before initPlugin runs.
     */
    protected ArrayList<Variable> variables = new ArrayList<>();

    /**
     * Maps button id to EditText id. SparseIntArray returns 0 for an absent key, which
     * showVariableDialog reads as an unregistered button.
     */
    private SparseIntArray buttonToEditIds = new SparseIntArray();
    /**
     * Lets onVariableSelected find the EditText from the id the dialog returns.
     */
    private SparseArray<EditText> editTexts = new SparseArray<>();

    private CommandRequest bundleHelper;

    /**
     * Builds the helper through its no-argument constructor. If that throws for any reason, the
     * field is left null.
     */
    public <T extends CommandRequest> AbstractPluginActivity(Class<T> bundleHelperClass){
        try {
            bundleHelper = bundleHelperClass.newInstance();
        } catch (Exception ignored) {
            bundleHelper = null;
        }
    }

    /**
     * Shows the calling app's label as the title. If the package is not found, the error is logged
     * and the title is left unchanged.
     */
    private  void updateTitle(){
        CharSequence callingApplicationLabel = null;

        try {
            callingApplicationLabel = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("SecureTask", "Calling package couldn't be found", e);
        }

        if (null != callingApplicationLabel) {
           setTitle(callingApplicationLabel);
        }
    }

    /**
     * blurb must be non-null. If the resource limit were 60, a 75-character blurb would come back
     * as its first 60 characters, and shorter blurbs are returned as they are.
     */
    static String truncateBlurb(final Context context, final String blurb) {
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        if (blurb.length() > maxBlurbLength) {
            return blurb.substring(0, maxBlurbLength);
        }
        return blurb; // guaranteed to be non-null
    }

    private void updateSubtitle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(SubtitleHelper.getSubtitle(this.getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }
    }

    /**
     * Turns on the up affordance and uses the calling app's icon. A missing package only logs a
     * warning and keeps the default icon.
     */
    private void updateHomeIcon() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            if (actionBar != null)
                actionBar.setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SecureTask", "An error occurred loading the host's icon", e);
        }
    }

	/**
	 * The id must have been passed to registerVariableButton. The dialog receives the EditText id
	 * and later gives it back through onVariableSelected.
	 */
	protected void showVariableDialog(int buttonId) {
        int editId = buttonToEditIds.get(buttonId);
        if(editId != 0) {
            VariableSelectDialog.newInstance(editId, this.variables).show(getFragmentManager(), VariableSelectDialog.TAG);
        }
	}

	@Override
	public void finish() {

		// The result is built only on a saving exit.
		if (!isSaveSkipped()) {
			final String blurb = getBlurb();
			final Intent resultIntent = new Intent();

			final Bundle resultBundle = getBundle();

            // A null bundle means the input is not valid, so the activity closes without setting
            // any result.
            if(resultBundle == null) {
                super.finish();
                return;
            }

			// Add the Bundle to the result
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

			String truncatedBlurb = truncateBlurb(this, blurb);
			// Replace keys are written into the result bundle itself. Relevant variables and the
			// timeout below go on the intent instead.
			if(FeedbackHelper.FeedbackSender.supportsReplaceKeys(this)) {
				List<String> localVariableNames = getLocalVariableNames();
				if (null != localVariableNames && localVariableNames.size() > 0) {
                    FeedbackHelper.FeedbackSender.setReplaceKeys(resultBundle, localVariableNames.toArray(new String[localVariableNames.size()]));
				}
			}
			if(FeedbackHelper.supportsRelevantVariables(getIntent().getExtras())) {
				List<String> extraVariableNames = getExtraVariableNames();
				if (null != extraVariableNames && extraVariableNames.size() > 0) {
					FeedbackHelper.addRelevantVariables(resultIntent, extraVariableNames.toArray(new String[extraVariableNames.size()]));
				}
			}

			// The timeout is added only when the host supports it and the subclass returns a
			// positive value.
			if(FeedbackHelper.FeedbackSender.supportsRequestedTimeout(getIntent().getExtras())) {
				int extraInt = getExtraInt();
				if (extraInt > 0) {
					FeedbackHelper.FeedbackSender.putRequestedTimeout(resultIntent, extraInt);
				}
			}

			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncatedBlurb);

			// This is the only place that reports RESULT_OK.
			setResult(Activity.RESULT_OK, resultIntent);
		}
		super.finish();
	}

    /**
     * These three hooks supply no extra data by default, and subclasses override them to feed
     * finish().
     */
    protected List<String> getExtraVariableNames() {
        return null;
    }

    protected List<String> getLocalVariableNames() {
        return null;
    }

    protected int getExtraInt() {
        return 0;
    }

    /**
     * getSelectionStart is -1 when the field has no cursor, so the clamp inserts at position 0 in
     * that case. Ids that were never registered are ignored.
     */
    @Override
	public void onVariableSelected(int editId, String variableName) {
		EditText edit = editTexts.get(editId);
		if(edit != null) {
		    edit.getText().insert(Math.max(edit.getSelectionStart(), 0), variableName);
        }
	}
	
	protected void finishWithoutSaving() {
		dontSave = true;
		finish();
	}

    /**
     * Both views need ids. The button id is the key that showVariableDialog receives.
     */
    protected void registerVariableButton(ImageButton button, EditText edit) {
        // Registering the same button id again replaces the EditText it maps to.
        buttonToEditIds.put(button.getId(), edit.getId());
        editTexts.put(edit.getId(), edit);
    }

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        updateTitle();

        // The intent is scrubbed before the bundle extra is read from it. The bundle is then
        // scrubbed before initPlugin sees it, and it is null when the extra is absent.
        ArgumentHelper.scrubIntent(getIntent());
        Bundle argsBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        ArgumentHelper.scrubBundle(argsBundle);

        // The host's relevant variables are added before the global ones, so they come first in
        // the picker. Without host support the list stays empty.
        if(FeedbackHelper.supportsRelevantVariables(getIntent().getExtras())) {
            String[] extraVariables = FeedbackHelper.getRelevantVariables(getIntent().getExtras());
            if(extraVariables != null) {
                for (String variable : extraVariables) {
                    this.variables.add(new Variable(variable, variable));
                }
            }
            String[] globalVariables = getResources().getStringArray(R.array.global_variables);
            for (String globalVariable : globalVariables) {
                this.variables.add(new Variable(globalVariable, globalVariable));
            }
        }
        // This runs last so that subclasses see the title and the variable list already set.
        initPlugin(inState, argsBundle);
    }

    protected abstract void initPlugin(Bundle inState, Bundle argsBundle);

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Subclasses change the menu through createMenu. The action bar subtitle and icon are
        // refreshed each time the menu is built.
        createMenu(menu);

        updateSubtitle();
        updateHomeIcon();
        return true;
    }

    /**
     * Home acts like save. An invalid save keeps the activity open but still reports the item as
     * handled.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final boolean result;
        final int itemId = item.getItemId();

        if (android.R.id.home == itemId) {
            saveAndFinish();
            result = true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == itemId) {
            dontSave = true;
            finish();
            result = true;
        } else if (R.id.twofortyfouram_locale_menu_save == itemId) {
            if (save()) {
                finish();
                result = true;
            } else {
                result = true;
            }
        } else {
            result = handleOtherMenuItem(item);
        }

        return result;
    }

    protected void saveAndFinish() {
        if (save()) {
            finish();
        } else {
            return;
        }
    }

    /**
     * Checks the inputs before the Activity finishes.
     *
     * @return {@code true} if the input was valid; {@code false} otherwise.
     */
    public abstract boolean save();

    /**
     * Validation is delegated to the CommandRequest helper created in the constructor.
     */
    protected boolean isBundleValid(Bundle bundle) {
        return bundleHelper.accepts(bundle);
    }

    /**
     *
     * @return Bundle or null if not valid
     */
    protected abstract Bundle getBundle();

    protected abstract String getBlurb();

    /**
     * Unknown items fall back to the framework's default handling.
     */
    protected boolean handleOtherMenuItem(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void createMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    protected boolean isSaveSkipped() {
        return dontSave;
    }

    @Override
    public void onBackPressed() {
        // Disables the back button
    }
}
