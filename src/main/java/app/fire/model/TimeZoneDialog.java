/*
 * Lists every time zone id the runtime reports and passes the picked id to the host activity. The
 * host must implement TimeZoneListener. Cancel only closes the dialog.
 */
package app.fire.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.TimeZone;

public class TimeZoneDialog extends DialogFragment {

    public static final String TAG = "app.fire.model.TimeZoneDialog";

    private String[] zoneIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded in onCreate, which runs before onCreateDialog, so the array is already filled
        // when the items are set.
        zoneIds = TimeZone.getAvailableIDs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(zoneIds, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int n) {
                        // The cast throws ClassCastException if the host activity does not
                        // implement TimeZoneListener.
                        TimeZoneListener listener = (TimeZoneListener)getActivity();
                        // n is the index of the tapped row, and rows follow the order of zoneIds,
                        // so it picks the id that was shown.
                        listener.onTimeZoneSelected(zoneIds[n]);
                        d.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
    }
}
