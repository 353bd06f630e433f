/*
 * Shows a non-cancelable alert explaining why permissions are needed; when the user taps OK, the
 * host activity's PermissionHelper requests them. newInstance packs the message string ids, the
 * permission names and the request code into the fragment arguments. onCreateDialog reads them
 * back into fields that the OK handler uses later.
 */
package app.fire.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.securetask.R;

import java.util.ArrayList;

public class PermissionDialog extends DialogFragment {
    private int requestCode;
    private ArrayList<String> permissions;

    /**
     * Values go into the argument Bundle rather than fields, so a recreated fragment rebuilds the
     * same dialog.
     */
    public static PermissionDialog newInstance(ArrayList<Integer> texts, ArrayList<String> perms, int reqCode) {
        PermissionDialog fragment = new PermissionDialog();
        Bundle b = new Bundle();
        b.putIntegerArrayList("texts", texts);
        b.putInt("req", reqCode);
        b.putStringArrayList("perms", perms);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Integer> texts = getArguments().getIntegerArrayList("texts");
        permissions = getArguments().getStringArrayList("perms");
        requestCode = getArguments().getInt("req");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_dialog_title)
                .setCancelable(false).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The hosting activity must implement PermissionHost, or this cast
                                // throws ClassCastException.
                                PermissionHost ph = (PermissionHost)getActivity();
                                ph.getPermissionHelper().requestPermissions(permissions, requestCode);
                            }
                        });
        if (texts == null) throw new IllegalArgumentException();
        String text = "";
        // Resolves each id and puts a newline only between entries, so ids for A and B give A, a
        // newline, then B.
        for (int i = 0; i < texts.size(); ++i) {
            if (i == texts.size() - 1)
                text += getString(texts.get(i));
            else
                text += getString(texts.get(i)) + "\n";
        }
        builder.setMessage(text);
        return builder.create();
    }
}
