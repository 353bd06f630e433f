/*
 * Answers condition queries with a result code and, when the sender asks for them, result extras.
 * onReceive rejects any other action and reports an error when the EULA is not accepted. It then
 * scrubs the Intent and the stored bundle and reads event data from the helper bundle attached to
 * the query, such as a failed-login count under the key AdminReceiver uses. Once the stored bundle
 * passes validation, its operation selects a check: failed-login limit, settings match, assist
 * event or secret code. The three settings fields are set in onReceive, so handleSettingsQuery
 * must run after them.
 */
package com.zenrotro.securetask.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.EulaFragment;

import args.ArgumentHelper;
import app.fire.args.Operation;

import app.settings.PermissionErrors;

import java.util.ArrayList;
import java.util.Locale;

import plugin.FeedbackHelper;

import wakelock.WakefulReceiver;

// Result codes: 16 means the condition is satisfied, 17 that it is not.
public final class QueryReceiver extends WakefulReceiver {

    /**
     * Settings type code: 0 global, 1 secure, 2 system, and -1 when absent.
     */
    private int settingsType;
    /**
     * Parallel lists: the value at index i belongs to the name at index i.
     */
    private ArrayList<String> settingNames;
    private ArrayList<String> settingValues;

    /**
     * Handles the settings monitor query.
     * @param intent    Intent received.
     * @param bundle    Extras bundle containing stored data.
     */
    private void handleSettingsQuery(final Intent intent, final Bundle bundle) {
        // The table codes here are 1 global, 2 secure and 3 system, one above the settingsType
        // codes; -1 means no name was given.
        int table = -1;
        String value = null;
        boolean found = false;
        String name = bundle.getString("com.zenrotro.securetask.extra.NAME");

        if (!TextUtils.isEmpty(name)) {
            String[] parts;

            try {
                parts = name.split(" ");

            } catch (Exception ignore) {
                setResultCode(17);
                return;
            }

            // The name must be a table and a setting separated by one space, for example "global
            // some_key"; a double space or a missing half gives a part count other than two and
            // fails.
            if (parts.length != 2) {
                setResultCode(17);
                return;
            }

            // The table word is matched ignoring case, so "SYSTEM" and "system" both select table
            // 3.
            if (parts[0].equalsIgnoreCase("system")) {
                table = 3;

            } else if (parts[0].equalsIgnoreCase("secure")) {
                table = 2;

            } else if (parts[0].equalsIgnoreCase("global")) {
                table = 1;

            } else {
                setResultCode(17);
                return;
            }

            if (settingNames != null) {
                int size = settingNames.size();

                for (int i = 0; i < size; i++) {
                    // Setting names are matched exactly, case included, and the first match wins.
                    if (settingNames.get(i).equals(parts[1])) {
                        value = settingValues.get(i);
                        found = true;
                        break;
                    }
                }
            }
        }

        // A named query passes only if its table equals settingsType plus one and the setting was
        // found; for example "secure x" needs settingsType 1 and x among the names, and with no
        // names list found stays false and the query fails.
        if (!TextUtils.isEmpty(name) && ((table == 1 && settingsType != 0) ||
                (table == 2 && settingsType != 1) || (table == 3 &&
                settingsType != 2) || !found)) {

            setResultCode(17);
            return;
        }

        if (FeedbackHelper.FeedbackSender.isResultRequested(intent.getExtras())) {
            Bundle results = new Bundle();

            // With no name the query always passes and returns the category and both full lists;
            // with a name it returns only the matched value.
            if (TextUtils.isEmpty(name)) {
                switch (settingsType) {
                    case 0:
                        results.putString("%stcategory", "global");
                        break;

                    case 1:
                        results.putString("%stcategory", "secure");
                        break;

                    case 2:
                        results.putString("%stcategory", "system");
                        break;

                    // An unknown type adds no category, but the lists are still returned.
                    default:
                        break;
                }

                results.putStringArrayList("%stnames", settingNames);
                results.putStringArrayList("%stvalues", settingValues);

            } else {
                results.putString("%stvalue", value);
            }

            Bundle bd = getResultExtras(true);
            FeedbackHelper.putResultExtras(bd, results);
        }

        setResultCode(16);
    }

    public QueryReceiver() {
        super(false);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String requested = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";

        if (!requested.equals(intent.getAction())) {
            Log.e(
                    "SecureTask",
                    String.format(
                            Locale.US,
                            "Received unexpected Intent action %s",
                            intent.getAction()
                    )
            );

            setResultCode(17);
            return;
        }

        if (!EulaFragment.isEulaAccepted(context)) {
            setResultCode(17);
            PermissionErrors.showEulaNotAcceptedError(context);
            return;
        }

        ArgumentHelper.scrubIntent(intent);

        Bundle data = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        ArgumentHelper.scrubBundle(data);

        // Without a helper bundle nothing can be checked, so the query falls through to the
        // not-satisfied code at the end.
        if (FeedbackHelper.AssistSource.hasHelperBundle(intent.getExtras())) {
            Bundle bundle = FeedbackHelper.AssistSource.extractBundle(intent);

            if (bundle == null) {
                setResultCode(17);
                return;

            } else {
                ArgumentHelper.scrubBundle(bundle);
            }

            // Missing keys give -1 for the ints and null for the strings and lists.
            settingsType = bundle.getInt("com.zenrotro.securetask.extra.SETTINGS", -1);
            settingNames = bundle.getStringArrayList("com.zenrotro.securetask.extra.SETTING_NAMES");
            settingValues = bundle.getStringArrayList("com.zenrotro.securetask.extra.SETTING_VALUES");

            final int failed = bundle.getInt("com.zenrotro.securetask.extra.LOGIN", -1);
            final String secret = bundle.getString("com.zenrotro.securetask.extra.SECRET_CODE");
            final int event = bundle.getInt("com.zenrotro.securetask.extra.ASSIST_SOURCE", -1);

            if (verifierRegistry.validate(context, data)) {
                int mode = data.getInt("com.zenrotro.securetask.extra.OPERATION");
                // The stored int indexes Operation.values(), so the enum order must stay fixed for
                // saved bundles to keep their meaning; a missing key reads as 0, the first
                // constant.
                Operation operation = Operation.values()[mode];

                switch (operation) {
                    case MONITOR_LOGIN: {
                        int limit = data.getInt(
                                "com.zenrotro.securetask.extra.FAILED"
                        );

                        // With a stored limit of 3, a count of 3 or more satisfies the condition
                        // and 2 does not; an absent count of -1 never reaches a limit of 0 or
                        // more.
                        if (failed >= limit) {
                            setResultCode(16);

                        } else {
                            setResultCode(17);
                        }

                        break;
                    }

                    case MONITOR_SETTINGS: {
                        handleSettingsQuery(intent, data);
                        break;
                    }

                    case QUERY_ASSIST_EVENT: {
                        if (event == -1) {
                            setResultCode(17);
                            return;
                        }

                        int assist = data.getInt("com.zenrotro.securetask.extra.ASSIST");

                        // A stored assist value of 0 accepts any event; otherwise the event must
                        // equal it, so assist 2 with event 1 fails.
                        if (assist != 0 && event != assist) {
                            setResultCode(17);
                            break;
                        }

                        if (FeedbackHelper.FeedbackSender.isResultRequested(intent.getExtras())) {
                            Bundle results = new Bundle();

                            String type;

                            // Events 1 and 2 get localized labels; any other event is reported
                            // with an empty string.
                            switch (event) {
                                case 1:
                                    type = context.getString(R.string.assist_event_home);
                                    break;

                                case 2:
                                    type = context.getString(R.string.assist_event_hotword);
                                    break;

                                default:
                                    type = "";
                            }

                            results.putString("%stassist", type);

                            Bundle bd = getResultExtras(true);
                            FeedbackHelper.putResultExtras(bd, results);
                        }

                        setResultCode(16);
                        break;
                    }

                    case SECRET_CODE: {
                        // The secret from the helper bundle must equal the stored code exactly; a
                        // missing secret or a missing stored code fails.
                        if (secret != null) {
                            String code = data.getString("com.zenrotro.securetask.SECRET_CODE");

                            if (secret.equals(code)) {
                                if (FeedbackHelper.FeedbackSender.isResultRequested(intent.getExtras())) {
                                    Bundle results = new Bundle();
                                    results.putString("%stcode", secret);

                                    Bundle bd = getResultExtras(true);
                                    FeedbackHelper.putResultExtras(bd, results);
                                }

                                setResultCode(16);

                            } else {
                                setResultCode(17);
                            }

                        } else {
                            setResultCode(17);
                        }

                        break;
                    }

                    default: {
                        setResultCode(17);
                    }
                }

                // Returning here skips the final not-satisfied code, since every branch above has
                // set its own.
                return;
            }
        }

        setResultCode(17);
    }

}
