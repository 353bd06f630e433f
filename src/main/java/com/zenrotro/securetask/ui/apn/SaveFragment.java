/*
 * Edits the fields of one override APN and saves it through the device policy manager, either as a
 * new entry or as an update of the entry with apnId. The host fills the form through the setters
 * after the view exists, then calls save. save validates the text fields, writes them into the
 * shared builder, and runs SaveApnTask on Q and later or LegacySaveApnTask on earlier releases.
 * Either task reports a code through deliverResult: 0 saved, 1 entry name already exists, 2 the
 * manager refused, 3 no builder, null result or unresolvable proxy host, 4 an exception. With no
 * host attached, the result waits in pendingSave until the next onAttach.
 */
package com.zenrotro.securetask.ui.apn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class SaveFragment extends Fragment implements View.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener {

    /**
     * Holds a result that finished while detached, with its APN, until the next attach replays it.
     */
    private class PendingSave {
        /**
         * Null unless resultCode is 0.
         */
        ApnSetting apn;
        int resultCode;
    }

    /**
     * Used on Q and later, where save has already put the proxy addresses into the builder as
     * strings.
     */
    private class SaveApnTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Built by save before the task starts, so later edits to the form do not change it.
         */
        private ApnSetting apn;
        /**
         * -1 means add a new entry; any other value is the id of the entry to update.
         */
        private int targetId;
        private ComponentName adminComponent;
        private DevicePolicyManager policyManager;

        public SaveApnTask(Context context, ApnSetting apn) {
            this.apn = apn;
            targetId = -1;
            policyManager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = AdminReceiver.getAdminComponent(context);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer result = 0;

            if (builder == null)
                return 3;

            try {
                if (targetId == -1) {

                    // checking for duplicate entry
                    List<ApnSetting> apnList = policyManager.getOverrideApns(adminComponent);
                    for (ApnSetting existing : apnList) {
                        if (existing.getEntryName().equals(apn.getEntryName()))
                            return 1;
                    }

                    // addOverrideApn returns -1 when the APN was not added, which maps to code 2.
                    if (policyManager.addOverrideApn(adminComponent, apn) == -1)
                        result = 2;

                } else {
                    // Replaces the entry whose id came through setTargetId; a false return maps to
                    // code 2.
                    if (!policyManager.updateOverrideApn(adminComponent, targetId, apn))
                        result = 2;
                }
            } catch (Exception e) {
                result = 4;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // doInBackground returns only the codes 0 to 4, and a null here is treated as 3 so the
            // unboxing below cannot fail.
            if (result == null)
                result = 3;

            // Only a successful save hands the APN to the host; every failure code passes null.
            if (result.intValue() == 0)
                SaveFragment.this.deliverResult(result, apn);
            else
                SaveFragment.this.deliverResult(result, null);
        }

        public void setTargetId(int id) {
            this.targetId = id;
        }
    }

    /**
     * Used before Q, where the builder has no String proxy setters. It resolves the proxy host
     * names to InetAddress here, off the UI thread, because getByName may do a network lookup, and
     * it builds the APN itself.
     */
    private class LegacySaveApnTask extends AsyncTask<Void, Void, Integer> {

        private String mmsAddress;
        private String proxyAddress;
        private ApnSetting savedApn;
        private ComponentName adminComponent;
        private int targetId;
        private DevicePolicyManager policyManager;

        public LegacySaveApnTask(Context context, String mmsProxy, String proxy) {
            targetId = -1;
            policyManager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = AdminReceiver.getAdminComponent(context);
            mmsAddress = mmsProxy;
            proxyAddress = proxy;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer result = 0;

            if (builder == null)
                return 3;

            try {
                // An empty field leaves the builder's address as it was.
                if (!mmsAddress.isEmpty())
                    builder.setMmsProxyAddress(InetAddress.getByName(mmsAddress));
                if (!proxyAddress.isEmpty())
                    builder.setProxyAddress(InetAddress.getByName(proxyAddress));
            } catch (UnknownHostException e) {
                // A host that cannot be resolved ends with code 3 before anything is built or
                // written.
                return 3;
            }

            // Built here rather than in save so the resolved addresses are included.
            savedApn = builder.build();

            try {
                if (targetId == -1) {

                    // checking for duplicate entry
                    List<ApnSetting> apnList = policyManager.getOverrideApns(adminComponent);
                    for (ApnSetting apn : apnList) {
                        if (apn.getEntryName().equals(savedApn.getEntryName()))
                            return 1;
                    }

                    if (policyManager.addOverrideApn(adminComponent, savedApn) == -1)
                        result = 2;

                } else {
                    if (!policyManager.updateOverrideApn(adminComponent, targetId, savedApn))
                        result = 2;
                }
            } catch (Exception e) {
                result = 4;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == null)
                result = 3;

            if (result.intValue() == 0)
                SaveFragment.this.deliverResult(result, savedApn);
            else
                SaveFragment.this.deliverResult(result, null);
        }

        public void setTargetId(int id) {
            this.targetId = id;
        }
    }

    public interface SaveResultListener {
        public void onApnSaved(int result, ApnSetting savedApn);
    }

    /**
     * Created in onCreate and reused by every save. A field left empty keeps whatever value an
     * earlier save put in the builder.
     */
    private ApnSetting.Builder builder;
    private SaveResultListener resultListener;
    /**
     * True from the start of a task until deliverResult, so a second save cannot start while one
     * runs.
     */
    private boolean saving;
    private PendingSave pendingSave;
    /**
     * -1 until setApnId; passed as the update target when save is called with addNewApn false.
     */
    private int apnId;

    //GUI elements
    private EditText apnField;
    private EditText apnTypeField;
    private Spinner authTypeSpinner;
    private EditText mmsProxyField;
    private EditText mmsPortField;
    private EditText mmscField;
    private EditText entryNameField;
    private EditText operatorNumericField;
    private EditText networkTypeField;
    private Spinner protocolSpinner;
    private Spinner roamingProtocolSpinner;
    private EditText proxyAddressField;
    private EditText proxyPortField;
    private EditText userField;
    private EditText passwordField;
    private Switch carrierEnabledSwitch;
    private Spinner mvnoSpinner;
    /**
     * Kept as fields so the setters can map a value back to a spinner index.
     */
    private ArrayAdapter<IntegerNamedValue> authTypeAdapter;
    private ArrayAdapter<IntegerNamedValue> protocolAdapter;
    private ArrayAdapter<IntegerNamedValue> mvnoAdapter;

    private AlertDialog dialog;
    /**
     * Records which button opened the dialog, because the shared multi-choice callback gets no
     * view and needs to know which field to change.
     */
    private int clickedViewId;
    /**
     * Index i in each list is the bit (for network types, the type id) for item i of the matching
     * dialog in onClick(View). Order and SDK conditions must match the titles exactly.
     */
    private List<Integer> apnTypeBitmasks;
    private List<Integer> networkTypeBitmasks;

    public SaveFragment() {
        apnTypeBitmasks = new ArrayList<>();
        networkTypeBitmasks = new ArrayList<>();
    }

    /**
     * Must run on the UI thread; both tasks call it from onPostExecute. With no host attached,
     * the code and the saved APN are kept until the next onAttach.
     */
    private void deliverResult(int result, ApnSetting apn) {
        // Cleared before delivery so the host may start another save from onApnSaved.
        saving = false;

        if (resultListener != null) {
            resultListener.onApnSaved(result, apn);
        } else {
            // Only the latest undelivered result is kept; a newer one replaces it.
            pendingSave = new PendingSave();
            pendingSave.resultCode = result;
            pendingSave.apn = apn;
        }
    }

    /**
     * Needs the views from onCreateView. Each validation failure shows a toast and returns before
     * any task starts, but fields already written to the builder stay written.
     */
    public void save(boolean addNewApn) {
        String apnName = apnField.getText().toString();
        String entryName = entryNameField.getText().toString();

        // Both the APN name and the entry name are required.
        if (apnName.isEmpty() || entryName.isEmpty()) {
            Toast.makeText(getActivity(), R.string.invalid_apn_name, Toast.LENGTH_SHORT).show();
            return;
        }

        builder.setEntryName(entryName);
        builder.setApnName(apnName);

        String mmsProxy = mmsProxyField.getText().toString();
        // The String setter exists only from Q; on older releases the text goes to
        // LegacySaveApnTask, which resolves it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !mmsProxy.isEmpty())
            builder.setMmsProxyAddress(mmsProxy);

        String proxy = proxyAddressField.getText().toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !proxy.isEmpty())
            builder.setProxyAddress(proxy);

        String proxyPort = proxyPortField.getText().toString();
        if (!proxyPort.isEmpty()) {
            try {
                int port = Integer.parseInt(proxyPort);
                // Accepts 0 to 65535; for example "70000" or "80a" shows the invalid port toast
                // and nothing is saved.
                if (port < 0 || port > 65535) {
                    Toast.makeText(getActivity(), R.string.invalid_port_number,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.setProxyPort(port);
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.invalid_port_number,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String mmsPort = mmsPortField.getText().toString();
        if (!mmsPort.isEmpty()) {
            try {
                int port = Integer.parseInt(mmsPort);
                if (port < 0 || port > 65535) {
                    Toast.makeText(getActivity(), R.string.invalid_port_number,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.setMmsProxyPort(port);
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.invalid_port_number,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String mmsc = mmscField.getText().toString();
        if (!mmsc.isEmpty())
            builder.setMmsc(Uri.parse(mmsc));

        if (!userField.getText().toString().isEmpty())
            builder.setUser(userField.getText().toString());

        if (!passwordField.getText().toString().isEmpty())
            builder.setPassword(passwordField.getText().toString());

        if (!operatorNumericField.getText().toString().isEmpty())
            builder.setOperatorNumeric(operatorNumericField.getText().toString());

        // A value that does not parse is skipped, and the builder keeps its previous network type
        // bitmask.
        if (!networkTypeField.getText().toString().isEmpty()) {
            try {
                builder.setNetworkTypeBitmask(
                        Integer.parseInt(networkTypeField.getText().toString()));
            } catch (NumberFormatException e) {
            }
        }

        // The APN type is required. A non-empty value that does not parse is skipped like the
        // network type, keeping the builder's previous bitmask.
        if (!apnTypeField.getText().toString().isEmpty()) {
            try {
                builder.setApnTypeBitmask(
                        Integer.parseInt(apnTypeField.getText().toString()));
            } catch (NumberFormatException e) {
            }
        } else {
            Toast.makeText(getActivity(), R.string.invalid_apn_type,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        builder.setCarrierEnabled(carrierEnabledSwitch.isChecked());
        // Spinner items are IntegerNamedValue, each holding the ApnSetting constant given in
        // onCreateView.
        builder.setAuthType(((IntegerNamedValue)
                authTypeSpinner.getSelectedItem()).getValue().intValue());
        builder.setProtocol(((IntegerNamedValue)
                protocolSpinner.getSelectedItem()).getValue().intValue());
        builder.setRoamingProtocol(((IntegerNamedValue)
                roamingProtocolSpinner.getSelectedItem()).getValue().intValue());

        IntegerNamedValue mvnoOption = (IntegerNamedValue) mvnoSpinner.getSelectedItem();
        // The "none" choice carries -1, so in that case no MVNO type is set.
        if (mvnoOption.getValue().intValue() >= 0)
            builder.setMvnoType(mvnoOption.getValue().intValue());

        // A call made while a save is running updates the builder but starts no task and reports
        // nothing.
        if (!saving) {
            saving = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The APN is built now, on the UI thread, from the current builder state.
                SaveApnTask saveTask = new SaveApnTask(getActivity(), builder.build());

                if (!addNewApn)
                    saveTask.setTargetId(this.apnId);

                saveTask.execute();
            } else {
                LegacySaveApnTask saveTask = new LegacySaveApnTask(this.getActivity(),
                        mmsProxy, proxy);

                if (!addNewApn)
                    saveTask.setTargetId(this.apnId);

                saveTask.execute();
            }
        }
    }

    // Only called on API 23 and above
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement SaveResultListener.
        resultListener = (SaveResultListener) context;
        // Replays a result that finished while no host was attached, then clears it so it is
        // delivered once.
        if (pendingSave != null) {
            resultListener.onApnSaved(pendingSave.resultCode, pendingSave.apn);
            pendingSave = null;
        }
    }

    // Opens a multi-choice dialog to build the APN type or network type bitmask
    @Override
    public void onClick(View view) {
        // Saved before the dialog opens because onClick(DialogInterface, int, boolean) has no view
        // to check.
        clickedViewId = view.getId();

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        if (view.getId() == R.id.buttonApnType) {
            // The field is reset to 0 and every box starts unchecked, so the bitmask is rebuilt
            // from scratch each time the dialog opens.
            apnTypeField.setText("0");

            // Ten entries, one for each title below and each item of apnTypeBitmasks.
            boolean[] defaultState = new boolean[10];
            CharSequence[] apnTypeTitles = new CharSequence[] {
                getString(R.string.cbs), getString(R.string.default_type),
                getString(R.string.dun), getString(R.string.emergency),
                getString(R.string.fota), getString(R.string.hifri),
                getString(R.string.ia), getString(R.string.ims),
                getString(R.string.mms), getString(R.string.supl)
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.apn_type);
            dialogBuilder.setMultiChoiceItems(apnTypeTitles, defaultState, this);
            dialog = dialogBuilder.create();
            dialog.show();
        } else if (view.getId() == R.id.buttonNetworkType) {
            networkTypeField.setText("0");

            List<CharSequence> networkTypeTitles = new ArrayList<>();
            networkTypeTitles.add(getString(R.string.xrtt));
            networkTypeTitles.add(getString(R.string.cdma));
            networkTypeTitles.add(getString(R.string.edge));
            networkTypeTitles.add(getString(R.string.ehrpd));
            networkTypeTitles.add(getString(R.string.evdo_0));
            networkTypeTitles.add(getString(R.string.evdo_a));
            networkTypeTitles.add(getString(R.string.evdo_b));
            networkTypeTitles.add(getString(R.string.gprs));
            // Uses the same N_MR1 conditions as onCreate, so title index i still matches
            // networkTypeBitmasks index i.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                networkTypeTitles.add(getString(R.string.gsm));
            networkTypeTitles.add(getString(R.string.hsdpa));
            networkTypeTitles.add(getString(R.string.hspa));
            networkTypeTitles.add(getString(R.string.hspap));
            networkTypeTitles.add(getString(R.string.hsupa));
            networkTypeTitles.add(getString(R.string.iden));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                networkTypeTitles.add(getString(R.string.iwlan));
            networkTypeTitles.add(getString(R.string.lte));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                networkTypeTitles.add(getString(R.string.td_scdma));
            networkTypeTitles.add(getString(R.string.umts));
            networkTypeTitles.add(getString(R.string.unknown));

            // All unchecked, matching the field reset to 0 above.
            boolean[] defaultState = new boolean[networkTypeTitles.size()];
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.network_type);
            dialogBuilder.setMultiChoiceItems(networkTypeTitles.toArray(new CharSequence[0]),
                    defaultState, this);
            dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the builder, the pending result and a running save across activity recreation. A
        // retained instance does not rerun onCreate, so the lists below fill once.
        setRetainInstance(true);

        saving = false;
        apnId = -1;
        builder = new ApnSetting.Builder();

        apnTypeBitmasks.add(ApnSetting.TYPE_CBS);
        apnTypeBitmasks.add(ApnSetting.TYPE_DEFAULT);
        apnTypeBitmasks.add(ApnSetting.TYPE_DUN);
        apnTypeBitmasks.add(ApnSetting.TYPE_EMERGENCY);
        apnTypeBitmasks.add(ApnSetting.TYPE_FOTA);
        apnTypeBitmasks.add(ApnSetting.TYPE_HIPRI);
        apnTypeBitmasks.add(ApnSetting.TYPE_IA);
        apnTypeBitmasks.add(ApnSetting.TYPE_IMS);
        apnTypeBitmasks.add(ApnSetting.TYPE_MMS);
        apnTypeBitmasks.add(ApnSetting.TYPE_SUPL);

        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_1xRTT);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_CDMA);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_EDGE);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_EHRPD);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_EVDO_0);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_EVDO_A);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_EVDO_B);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_GPRS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_GSM);
        }
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_HSDPA);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_HSPA);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_HSPAP);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_HSUPA);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_IDEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_IWLAN);
        }
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_LTE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_TD_SCDMA);
        }
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_UMTS);
        networkTypeBitmasks.add(TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apnsetting_edit_fragment, container, false);

        entryNameField = view.findViewById(R.id.editTextName);
        apnField = view.findViewById(R.id.editTextApn);
        proxyAddressField = view.findViewById(R.id.editTextProxyAddress);
        proxyPortField = view.findViewById(R.id.editTextProxyPort);
        mmscField = view.findViewById(R.id.editTextMmsc);
        mmsProxyField = view.findViewById(R.id.editTextMmsProxy);
        mmsPortField = view.findViewById(R.id.editTextMmsPort);
        userField = view.findViewById(R.id.editTextUser);
        passwordField = view.findViewById(R.id.editTextPassword);
        authTypeSpinner = view.findViewById(R.id.spinnerAuthType);
        apnTypeField = view.findViewById(R.id.editTextApnType);
        // A new APN starts with the TYPE_DEFAULT bitmask.
        apnTypeField.setText(String.format(Locale.US,"%d", ApnSetting.TYPE_DEFAULT));
        operatorNumericField = view.findViewById(R.id.editTextOperatorNumber);
        protocolSpinner = view.findViewById(R.id.spinnerProtocol);
        roamingProtocolSpinner = view.findViewById(R.id.spinnerRoamingProtocol);
        carrierEnabledSwitch = view.findViewById(R.id.switchCarrierEnabled);
        networkTypeField = view.findViewById(R.id.editTextNetworkType);
        mvnoSpinner = view.findViewById(R.id.spinnerMvno);

        ImageButton button = view.findViewById(R.id.buttonApnType);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.buttonNetworkType);
        button.setOnClickListener(this);

        // The order here fixes the index that setAuthType looks up.
        IntegerNamedValue[] authTypeValues = new IntegerNamedValue[] {
                new IntegerNamedValue(getString(R.string.auth_none), ApnSetting.AUTH_TYPE_NONE),
                new IntegerNamedValue(getString(R.string.auth_chap), ApnSetting.AUTH_TYPE_CHAP),
                new IntegerNamedValue(getString(R.string.auth_pap), ApnSetting.AUTH_TYPE_PAP),
                new IntegerNamedValue(getString(R.string.auth_pap_chap),
                        ApnSetting.AUTH_TYPE_PAP_OR_CHAP)
        };
        authTypeAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, authTypeValues);
        authTypeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        authTypeSpinner.setAdapter(authTypeAdapter);

        IntegerNamedValue[] protocolValues = new IntegerNamedValue[] {
                new IntegerNamedValue(getString(R.string.ipv4v6), ApnSetting.PROTOCOL_IPV4V6),
                new IntegerNamedValue(getString(R.string.ip), ApnSetting.PROTOCOL_IP),
                new IntegerNamedValue(getString(R.string.ipv6), ApnSetting.PROTOCOL_IPV6),
                new IntegerNamedValue(getString(R.string.ppp), ApnSetting.PROTOCOL_PPP)
        };
        protocolAdapter
                = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                protocolValues);
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        protocolSpinner.setAdapter(protocolAdapter);

        IntegerNamedValue[] roamingProtocolValues = new IntegerNamedValue[] {
                new IntegerNamedValue(getString(R.string.ipv4v6), ApnSetting.PROTOCOL_IPV4V6),
                new IntegerNamedValue(getString(R.string.ip), ApnSetting.PROTOCOL_IP),
                new IntegerNamedValue(getString(R.string.ipv6), ApnSetting.PROTOCOL_IPV6),
                new IntegerNamedValue(getString(R.string.ppp), ApnSetting.PROTOCOL_PPP)
        };
        // Same values in the same order as protocolValues, which setRoamingProtocol relies on.
        ArrayAdapter<IntegerNamedValue> roamingProtocolAdapter
                = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                roamingProtocolValues);
        roamingProtocolAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        roamingProtocolSpinner.setAdapter(roamingProtocolAdapter);

        // -1 stands for no MVNO type; save skips negative values.
        IntegerNamedValue[] mvnoTypeValues = new IntegerNamedValue[] {
                new IntegerNamedValue(getString(R.string.mvno_none), -1),
                new IntegerNamedValue(getString(R.string.spn),
                        ApnSetting.MVNO_TYPE_SPN),
                new IntegerNamedValue(getString(R.string.iccid),
                        ApnSetting.MVNO_TYPE_ICCID),
                new IntegerNamedValue(getString(R.string.gid),
                        ApnSetting.MVNO_TYPE_GID),
                new IntegerNamedValue(getString(R.string.imsi),
                        ApnSetting.MVNO_TYPE_IMSI)
        };

        mvnoAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                mvnoTypeValues);
        mvnoAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mvnoSpinner.setAdapter(mvnoAdapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dismissed so the dialog does not outlive the activity it was created with.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        // With no listener, deliverResult stores results in pendingSave.
        resultListener = null;
    }

    public void setRoamingProtocol(int protocol) {
        // Looks the value up in protocolAdapter, not in the roaming adapter. Both list the same
        // values in the same order, so the index is the same.
        roamingProtocolSpinner.setSelection(
                NamedValue.indexOfValue(protocolAdapter, Integer.valueOf(protocol)));
    }

    // onAttach(Context) is not called before API 23
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From M on, onAttach(Context) has already set the listener and replayed any pending
        // result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            resultListener = (SaveResultListener) activity;
            if (pendingSave != null) {
                resultListener.onApnSaved(pendingSave.resultCode, pendingSave.apn);
                pendingSave = null;
            }
        }
    }

    // This is called on the OnMultiChoiceClickListener
    @Override
    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        // which is the index of the toggled item in the dialog that clickedViewId opened.
        int value;

        if (clickedViewId == R.id.buttonApnType) {
            try {
                // Starts from the field's current number, which may have been edited by hand; text
                // that does not parse counts as 0.
                value = Integer.parseInt(apnTypeField.getText().toString());
            } catch (NumberFormatException e) {
                value = 0;
            }

            // Checking ORs the type's bit in and unchecking clears it; with the field at 0,
            // checking two items leaves the sum of their two bits.
            if (isChecked)
                value |= apnTypeBitmasks.get(which).intValue();
            else
                value &= ~apnTypeBitmasks.get(which).intValue();

            apnTypeField.setText(String.format(Locale.US,"%d", value));
        } else if (clickedViewId == R.id.buttonNetworkType) {
            try {
                value = Integer.parseInt(networkTypeField.getText().toString());
            } catch (NumberFormatException e) {
                value = 0;
            }

            Log.d("SecureTask", "value of " + which + " is " + networkTypeBitmasks.get(which));

            // The list holds network type ids; the bitmask bit of id n is 1 << (n - 1), none for
            // unknown.
            int networkType = networkTypeBitmasks.get(which).intValue();
            // For example LTE, id 13, gives 1 << 12 = 4096 and GPRS, id 1, gives 1; unknown, id 0,
            // gives 0, so toggling it leaves the value unchanged.
            int bit = networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN ? 0 : 1 << (networkType - 1);
            if (isChecked)
                value |= bit;
            else
                value &= ~bit;

            networkTypeField.setText(String.format(Locale.US,"%d", value));
        }
    }

    /**
     * The setters write straight into the views, so they work only after onCreateView has run.
     */
    public void setApnName(String name) {
        apnField.setText(name);
    }

    public void setApnType(int bitmask) {
        apnTypeField.setText(String.format(Locale.US,"%d", bitmask));
    }

    public void setAuthType(int auth) {
        authTypeSpinner.setSelection(NamedValue.indexOfValue(authTypeAdapter, Integer.valueOf(auth)));
    }

    public void setCarrierEnabled(boolean enabled) {
        carrierEnabledSwitch.setChecked(enabled);
    }

    public void setEntryName(String name) {
        entryNameField.setText(name);
    }

    /**
     * Takes effect only on a later save with addNewApn false.
     */
    public void setApnId(int id) {
        apnId = id;
    }

    /**
     * Shows the numeric address text from getHostAddress; a null address leaves the field
     * unchanged.
     */
    public void setMmsProxyAddress(InetAddress address) {
        if (address != null)
            mmsProxyField.setText(address.getHostAddress());
    }

    /**
     * A port outside 1 to 65535, including 0, leaves the field unchanged.
     */
    public void setMmsPort(int port) {
        if (port > 0 && port <= 65535)
            mmsPortField.setText(String.format(Locale.US,"%d", port));

    }

    public void setMmsc(Uri mmsc) {
        if (mmsc != null)
            mmscField.setText(mmsc.toString());
    }

    public void setMvnoType(int type) {
        mvnoSpinner.setSelection(NamedValue.indexOfValue(mvnoAdapter, Integer.valueOf(type)));
    }

    /**
     * Written as a decimal bitmask, the same form the multi-choice callback edits and save parses.
     */
    public void setNetworkType(int bitmask) {
        networkTypeField.setText(String.format(Locale.US,"%d", bitmask));
    }

    public void setOperatorNumeric(String numeric) {
        operatorNumericField.setText(numeric);
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    public void setProtocol(int protocol) {
        protocolSpinner.setSelection(
                NamedValue.indexOfValue(protocolAdapter, Integer.valueOf(protocol)));
    }

    public void setProxyAddress(InetAddress address) {
        if (address != null)
            proxyAddressField.setText(address.getHostAddress());
    }

    public void setProxyPort(int port) {
        if (port > 0 && port <= 65535)
            proxyPortField.setText(String.format(Locale.US,"%d", port));
    }

    public void setUser(String user) {
        userField.setText(user);
    }
}
