/*
 * Removes a list of override APNs through the device policy manager on a background task, then
 * tells the hosting activity it is done. newInstance stores the list in the fragment arguments,
 * and onCreate reads it back and starts the removal. onStart schedules a progress dialog that
 * appears only if the task is still running 400 ms later. When the task finishes it calls the
 * host's DeleteListener and cancels the pending dialog show, and onStop dismisses the dialog if it
 * is up.
 */
package com.zenrotro.securetask.ui.apn;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.data.ApnSetting;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;

import java.util.ArrayList;
import java.util.List;

public class ApnDeleteFragment extends Fragment {

    public static final String TAG = "com.zenrotro.securetask.ui.apn.ApnDeleteFragment";

    /**
     * doInBackground runs on a worker thread; onPostExecute runs back on the main thread, where it
     * touches listener and handler.
     */
    private class RemoveApnTask extends AsyncTask<Void, Void, Void> {

        private List<ApnSetting> apns;
        private ComponentName adminComponent;
        private DevicePolicyManager policyManager;

        /**
         * The fragment passes the application context, so the task holds no reference to the
         * activity.
         */
        public RemoveApnTask(Context context, List<ApnSetting> apns) {
            this.apns = apns;
            policyManager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = AdminReceiver.getAdminComponent(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An exception from any removal ends the loop, so APNs after that one are not tried;
            // onPostExecute still runs and reports completion either way.
            try {
                for (ApnSetting apn : apns) {
                    policyManager.removeOverrideApn(adminComponent, apn.getId());
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.onApnsRemoved();
            // Cancels the delayed show if it has not fired yet, so a quick removal never shows the
            // dialog.
            handler.removeCallbacks(showProgressTask);
        }
    }

    // This is the class that will communicate back to the hosting activity once the actions are
    // completed
    public interface DeleteListener {
        public void onApnsRemoved();
    }

    private ArrayList<ApnSetting> apns;
    private DeleteListener listener;
    /**
     * Bound to the main looper so showProgressTask runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    private class ShowProgressRunnable implements Runnable {
        @Override
        public void run() {
            // onStop nulls the dialog, so a show that fires after stopping does nothing.
            if (progressDialog != null)
                progressDialog.show();
        }
    }
    private ShowProgressRunnable showProgressTask = new ShowProgressRunnable();

    // Rather than instantiating the fragment directly, we'll use this factory method
    public static ApnDeleteFragment newInstance(ArrayList<ApnSetting> apns) {
        ApnDeleteFragment fragment = new ApnDeleteFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("apn_list", apns);
        fragment.setArguments(args);
        return fragment;
    }

    // Only called on API 23 and above
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (DeleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its running task, across activity recreation; onCreate and
        // the removal run once.
        setRetainInstance(true);

        if (getArguments() != null)
            apns = getArguments().getParcelableArrayList("apn_list");

        RemoveApnTask task = new RemoveApnTask(getActivity().getApplicationContext(), apns);
        task.execute();
    }

    // Factory method to create a ProgressDialog
    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setIndeterminate(true);
        dialog.setMessage(this.getString(R.string.wait_msg));
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        progressDialog = createProgressDialog();
        // The 400 ms delay keeps the dialog from flashing when removal is quick; onPostExecute
        // cancels it.
        handler.postDelayed(showProgressTask, 400L);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;
    }

    // onAttach(Context) is not called before API 23
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From M on, onAttach(Context) has already set the listener, so this casts only on older
        // releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                listener = (DeleteListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }
}
