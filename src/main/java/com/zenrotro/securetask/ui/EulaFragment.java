/*
 * Shows a non-cancelable license dialog whose accept button stays disabled until the text is
 * scrolled to the bottom. Acceptance is stored in the "eula" preferences together with version 2,
 * which isEulaAccepted requires. onCreate retains the fragment and loads eula.txt from assets in
 * the background. The text reaches the view either when the dialog is created or when the load
 * finishes, whichever comes later. Accepting saves, removes the fragment and notifies the host
 * activity. Declining, or a failed load, removes the fragment and finishes the activity.
 */
package com.zenrotro.securetask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrotro.securetask.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaFragment extends Fragment implements ScrollableView.ScrollListener{

    private AlertDialog eulaDialog;
    private Button acceptButton;
    private String eulaText = null;
    private TextView eulaView = null;

    public interface EulaListener{
        void onEulaAccepted();
    }

    /**
     * Built fresh on each onStart, because onStop drops the dialog.
     */
    private AlertDialog createDialog() {
        View eulaDialogView = View.inflate(getActivity(), R.layout.eula_layout, null);
        ScrollableView scrollView = (ScrollableView) eulaDialogView.findViewById(R.id.eulaScrollableView);
        scrollView.setListener(this);
        eulaView = (TextView) eulaDialogView.findViewById(R.id.eulaTextView);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setNegativeButton(R.string.no_accept, (dialog, which) -> onDeclineClicked(dialog, which));
        adb.setPositiveButton(R.string.accept, (dialog, which) -> onAcceptClicked(dialog, which));
        adb.setTitle("EULA v2");
        adb.setView(eulaDialogView);
        adb.setCancelable(false);
        // This covers the case where the text finished loading before the dialog was created.
        if (this.eulaText != null) {
            eulaView.setText(this.eulaText);
        }
        eulaDialog = adb.create();
        // The positive button exists only once the dialog is shown, so it is disabled from the
        // show listener.
        eulaDialog.setOnShowListener(dialog -> EulaFragment.this.updateAcceptButton(scrollView, dialog));
        return eulaDialog;
    }

    /**
     * If the text already fits, the button stays enabled and acceptButton is left unset, which
     * makes onScrolledToBottom do nothing.
     */
    private void updateAcceptButton(ScrollableView scrollView, DialogInterface dialog) {
        if(!scrollView.isScrolledToBottom()) {
            acceptButton = eulaDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            acceptButton.setEnabled(false);
        }
    }

    /**
     * Besides closing the dialog, this also removes the fragment from its manager.
     */
    private void dismissDialog() {
        if (eulaDialog != null && eulaDialog.isShowing()) {
            eulaDialog.dismiss();
            eulaDialog = null;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * A missing version reads as 1. For example, accepted=true with no version key returns false
     * and the dialog is shown again.
     */
    public static boolean isEulaAccepted(Context context) {
        SharedPreferences eulaPrefs = context.getSharedPreferences("eula", Context.MODE_PRIVATE);
        boolean accepted = eulaPrefs.getBoolean("eula.accepted", false);
        int version = eulaPrefs.getInt("eula.version", 1);
        return accepted && version == 2;
    }

    private void onAcceptClicked(DialogInterface dialogInterface, int i) {
        acceptEula();
    }

    private void onDeclineClicked(DialogInterface dialogInterface, int i) {
        rejectEula();
    }

    /**
     * The host activity must implement EulaListener, or the cast fails.
     */
    private void acceptEula() {
        saveEulaAcceptance();
        dismissDialog();
        ((EulaListener) getActivity()).onEulaAccepted();
    }

    protected void rejectEula() {
        dismissDialog();
        getActivity().finish();
    }

    public void saveEulaAcceptance() {
        SharedPreferences eulaPrefs = getActivity().getSharedPreferences("eula", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = eulaPrefs.edit();
        edit.putBoolean("eula.accepted", true);
        edit.putInt("eula.version", 2);
        edit.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the load result and eulaText across activity recreation,
        // and onStart rebuilds the dialog for the new activity.
        setRetainInstance(true);
        new LoadEulaTask(getActivity().getApplicationContext()).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        eulaDialog = createDialog();
        eulaDialog.show();
    }


    /**
     * The dialog is dropped here and recreated in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (eulaDialog != null && eulaDialog.isShowing()) {
            eulaDialog.dismiss();
        }
        eulaDialog = null;
    }

    private class LoadEulaTask extends AsyncTask<Void, Void, String> {

        private Context context;

        public LoadEulaTask(Context activity) {
            this.context = activity;
        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder sb = new StringBuilder();
            BufferedReader in = null;
            InputStreamReader reader = null;
            try {
                // Each line gets a '\n' appended, so the text always ends with a newline.
                reader = new InputStreamReader(context.getAssets().open("eula.txt"));
                in = new BufferedReader(reader);
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            } catch (IOException e) {
                // A read failure returns null, which makes onPostExecute reject the EULA.
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String eula1) {
            if(eula1 == null) {
                rejectEula();
            } else {
                EulaFragment.this.eulaText = eula1;
                // eulaView is still null when no dialog has been created yet, and createDialog
                // applies eulaText later.
                if(EulaFragment.this.eulaView != null) {
                    EulaFragment.this.eulaView.setText(EulaFragment.this.eulaText);
                }
            }
        }
    }

    @Override
    public void onScrolledToBottom(ScrollableView scrollView) {
        if(this.acceptButton != null) {
            this.acceptButton.setEnabled(true);
        }
    }
}
