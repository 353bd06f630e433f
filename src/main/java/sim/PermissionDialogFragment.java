/*
 * Builds a picker from the active subscriptions, keeping each number and its "name (number)" label
 * at the same index. The number chosen is passed to the hosting activity through
 * PermissionResultListener.
 */
package sim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/** Lists the active SIM cards; the one picked is handed to the activity as its phone number. */
public class PermissionDialogFragment extends DialogFragment {

    public static final String TAG = "sim.dialog";

    public interface PermissionResultListener {
        void setSummaryText(String summary);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> numbers = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        SubscriptionManager subscriptionManager = (SubscriptionManager) getActivity().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subs = null;
        // Without the needed permission the query throws SecurityException; the lists then stay
        // empty and the dialog shows only Cancel.
        try {
            subs = subscriptionManager.getActiveSubscriptionInfoList();
        } catch (SecurityException ignored) {
        }
        if (subs != null) {
            // Labels and numbers are filled together, so the clicked index selects the matching
            // number.
            for (SubscriptionInfo si : subs) {
                numbers.add(si.getNumber());
                labels.add(si.getDisplayName() + " (" + si.getNumber() + ")");
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    // The cast fails with ClassCastException if the activity does not implement
                    // the listener.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PermissionResultListener) getActivity()).setSummaryText(numbers.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
