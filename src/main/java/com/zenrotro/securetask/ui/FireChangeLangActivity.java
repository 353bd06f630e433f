/*
 * Edits a locale string sent through ChangeSystemLangRequest. The text is typed, set through the
 * variable button, or filled by onLocalePicked after the locale button opens a
 * LocalePickerFragment. getBundle and getBlurb read the field, and save refuses it when empty. A
 * flag saved across recreation limits the hint toast to the first picker opening.
 */
package com.zenrotro.securetask.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.ChangeSystemLangRequest;

import java.util.ArrayList;
import java.util.List;

import v0.LocalePickerFragment;

public class FireChangeLangActivity extends AbstractPluginActivity implements View.OnClickListener,
        LocalePickerFragment.LocaleSelectListener {
    private EditText langInput;
    /**
     * Saved under "toast" in onSaveInstanceState and read back in initPlugin, so a rotation does
     * not show the toast again.
     */
    private boolean toastShown = false;

    @Override
    public boolean save() {
        // Only emptiness is checked; the text is not parsed as a locale.
        if (langInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonLang) {
            // A new picker fragment is added on each click, and its choice comes back through
            // onLocalePicked.
            LocalePickerFragment localePicker = new LocalePickerFragment();
            getFragmentManager().beginTransaction().add(localePicker, LocalePickerFragment.TAG)
                    .commit();
            if (!toastShown) {
                toastShown = true;
                Toast.makeText(this, R.string.pref_locale, Toast.LENGTH_LONG).show();
            }
        } else {
            showVariableDialog(v.getId());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in initPlugin, but only when inState is non-null.
        outState.putBoolean("toast", toastShown);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_lang, langInput.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        return ChangeSystemLangRequest.buildChangeSystemLangBundle(this,
                langInput.getText().toString());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getLocalVariableNames() {
        List<String> list = new ArrayList<>();
        list.add("com.zenrotro.securetask.extra.LANG");
        return list;
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_change_lang);

        langInput = findViewById(R.id.editTextLang);

        ImageButton button = findViewById(R.id.buttonVariable);
        registerVariableButton(button, langInput);
        button.setOnClickListener(this);

        button = findViewById(R.id.buttonLang);
        button.setOnClickListener(this);

        // From Android N the hint is replaced with hint_locales; older releases keep whatever the
        // layout sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            langInput.setHint(R.string.hint_locales);

        // A fresh start loads the stored locale from a valid bundle; a recreation only restores
        // the toast flag.
        if (inState == null) {
            if (isBundleValid(intentBundle))
                langInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.LANG"));
        } else {
            toastShown = inState.getBoolean("toast");
        }
    }

    @Override
    public void onLocalePicked(String locale) {
        // Replaces the whole field, including any variable typed there.
        langInput.setText(locale);
    }

    public FireChangeLangActivity() {
        super(ChangeSystemLangRequest.class);
    }
}
