/*
 * Builds an info dialog that can only be closed with its buttons. OK just closes it. The neutral
 * button copies the text of the permissions string resource to the clipboard under the label "adb
 * commands". The copied text is a different resource from the how_to_permission message shown in
 * the dialog body.
 */
package app.fire.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.securetask.R;

public class AdbCommandsDialog extends DialogFragment {

    public static final String TAG = "app.fire.model.AdbCommandsDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back and outside touches do not close it; only the buttons do. The fragment's own flag is
        // the one applied to the dialog.
        setCancelable(false);
        // With no listener, the button only closes the dialog, because AlertDialog dismisses
        // itself after any button click.
        builder.setPositiveButton(android.R.string.ok, null);
        // AlertDialog closes the dialog after this click as well, so copying also dismisses it.
        builder.setNeutralButton(R.string.copy_to_clip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("adb commands", AdbCommandsDialog.this.getString(R.string.permissions));
                clipboard.setPrimaryClip(clip);
            }
        });
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.how_to_permission);
        return builder.create();
    }
}
