/*
 * Builds a dialog that lists every available locale with a language, sorted by display name
 * without regard to case. Each row shows the display name followed by the language tag. A tap
 * passes that locale's tag to the hosting activity. The activity must implement
 * LocaleSelectListener, or the cast throws ClassCastException when a row is picked.
 */
package v0;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zenrotro.securetask.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Dialog listing the device's locales; the picked one's language tag goes to the hosting activity.
 */
public class LocalePickerFragment extends DialogFragment {

    public static final String TAG = "v0.LocalePickerFragment";

    /**
     * The hosting Activity implements this to receive a tag such as "fr-FR".
     */
    public interface LocaleSelectListener {
        void onLocalePicked(String locale);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Locale> locales = new ArrayList<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            // Skips locales with no language, such as Locale.ROOT.
            if (!locale.getLanguage().isEmpty())
                locales.add(locale);
        }
        // Rows are sorted by the name shown in the default locale, so the order changes with the
        // device language.
        Collections.sort(locales, (a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
        String[] names = new String[locales.size()];
        // names is filled from the sorted list in the same order, so the index the dialog reports
        // picks the matching locale. For example, the row "French (France) (fr-FR)" at index 3
        // sends the tag of locales.get(3).
        for (int i = 0; i < names.length; i++)
            names[i] = locales.get(i).getDisplayName() + " (" + locales.get(i).toLanguageTag() + ")";

        return new AlertDialog.Builder(getActivity(), R.style.MyCustomDialog)
                .setTitle(R.string.select_locale)
                .setItems(names, (dialog, which) ->
                        ((LocaleSelectListener) getActivity()).onLocalePicked(locales.get(which).toLanguageTag()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
