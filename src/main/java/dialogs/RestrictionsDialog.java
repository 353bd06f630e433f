/*
 * Builds a multi-choice dialog from the user_restrictions string array, with nothing ticked at
 * first. A local boolean array tracks the ticks as the user taps items. On OK, the ticked entries
 * are joined with commas in array order and passed to the hosting activity's RestrictionsListener.
 * Cancel sends nothing.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrotro.securetask.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiple-choice list of user restrictions; the ticked ones go to the activity comma-separated.
 */
public class RestrictionsDialog extends DialogFragment {

    public static final String TAG = "dialogs.restrictions";

    public interface RestrictionsListener {
        void onRestrictionSelected(String restriction);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] restrictions = getResources().getStringArray(R.array.user_restrictions);
        // All entries start unticked each time the dialog is built; earlier selections are not
        // carried over.
        final boolean[] checked = new boolean[restrictions.length];
        return new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(restrictions, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The array is updated on every tap, so it always mirrors the visible
                        // checkboxes.
                        checked[which] = isChecked;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> chosen = new ArrayList<>();
                        for (int i = 0; i < restrictions.length; i++) {
                            if (checked[i]) {
                                chosen.add(restrictions[i]);
                            }
                        }
                        ((RestrictionsListener) getActivity()).onRestrictionSelected(TextUtils.join(",", chosen));
                    }
                }).create();
    }
}
