/*
 * Reads the host's capability bits from the extras it sends, and writes the extras it reads back:
 * result variables, relevant variable names, replace keys and a requested timeout. FeedbackSender
 * also completes a pending fire by broadcasting the completion intent carried in the fire intent.
 * AssistSource tags pass-through data with an increasing message id kept in a static counter.
 */
package plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The automation host's plug-in protocol: capabilities, result variables, completion and
 * pass-through data.
 */
public final class FeedbackHelper {

    private static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    private static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";

    /**
     * Each capability is one bit of the host's capabilities integer, so several can be set
     * together.
     */
    private static final int CAPABILITY_SETTING_RETURN_VARIABLES = 2;
    private static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 4;
    private static final int CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
    private static final int CAPABILITY_RELEVANT_VARIABLES = 16;
    private static final int CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION = 32;

    private FeedbackHelper() {
    }

    private static boolean hasCapability(Bundle extras, int capability) {
        // Null extras or a missing key count as no capability; capabilities 6 pass the test for 2
        // and 4 (6 & 4 = 4) but not for 8 (6 & 8 = 0).
        return extras != null && (extras.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) > 0;
    }

    /**
     * Puts the variables ("%name" -> value) into the result extras of an ordered broadcast.
     */
    public static void putResultExtras(Bundle resultExtras, Bundle variables) {
        // Putting variables replaces any bundle stored earlier under the same key.
        resultExtras.putBundle(EXTRA_VARIABLES, variables);
    }

    public static boolean supportsRelevantVariables(Bundle extras) {
        return hasCapability(extras, CAPABILITY_RELEVANT_VARIABLES);
    }

    public static void addRelevantVariables(Intent intent, String[] variables) {
        intent.putExtra(EXTRA_RELEVANT_VARIABLES, variables);
    }

    public static String[] getRelevantVariables(Bundle extras) {
        // Null when the extras are null or hold no such string array.
        return extras == null ? null : extras.getStringArray(EXTRA_RELEVANT_VARIABLES);
    }

    /**
     * A local variable name: a percent sign, then letters, digits and underscores, neither starting
     * with a digit or underscore nor ending with an underscore, and no capitals.
     */
    public static boolean isValidVariableName(String name) {
        // The pattern needs at least two characters after the percent sign: "%ab" and "%a_b" pass,
        // while "%a", "%_a", "%1a" and "%ab_" fail. The regex accepts capitals, so the lower-case
        // comparison is what rejects "%Ab"; Locale.US keeps that comparison independent of the
        // device language.
        return name != null && name.matches("%[\\w&&[^_\\d]]\\w*[\\w&&[^_]]")
                && name.equals(name.toLowerCase(Locale.US));
    }

    /**
     * The setting side: what the host can do with a fire and how a pending fire is finished.
     */
    public static final class FeedbackSender {
        private static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
        private static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
        private static final String EXTRA_HINTS = "net.dinglisch.android.tasker.extras.HINTS";
        private static final String EXTRA_HINT_TIMEOUT = "net.dinglisch.android.tasker.extras.HINT_TIMEOUT";
        private static final String EXTRA_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
        private static final String EXTRA_REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";

        private FeedbackSender() {
        }

        /**
         * The host takes variables back from a setting.
         */
        public static boolean isFeedbackRequested(Bundle extras) {
            return hasCapability(extras, CAPABILITY_SETTING_RETURN_VARIABLES);
        }

        /**
         * The host takes variables back from a condition.
         */
        public static boolean isResultRequested(Bundle extras) {
            return hasCapability(extras, CAPABILITY_CONDITION_RETURN_VARIABLES);
        }

        public static boolean supportsReplaceKeys(Activity activity) {
            // Reads the capabilities from the extras of the intent that started the activity.
            return hasCapability(activity.getIntent().getExtras(), CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT);
        }

        public static void setReplaceKeys(Bundle bundle, String[] keys) {
            // Keys are joined with single spaces: {"%a", "%b"} is stored as "%a %b".
            bundle.putString(EXTRA_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        /**
         * The host waits for a setting that asks for a timeout.
         */
        public static boolean supportsRequestedTimeout(Bundle extras) {
            return hasCapability(extras, CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION);
        }

        public static void putRequestedTimeout(Intent resultIntent, int timeoutMs) {
            resultIntent.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMs);
        }

        /**
         * The timeout hint of a fire in ms, -1 if none.
         */
        public static int getTimeout(Bundle extras) {
            Bundle hints = extras == null ? null : extras.getBundle(EXTRA_HINTS);
            // Both a missing hints bundle and a missing timeout inside it give -1.
            return hints == null ? -1 : hints.getInt(EXTRA_HINT_TIMEOUT, -1);
        }

        /**
         * Finishes a pending fire: broadcasts the completion intent of the host's fire intent with
         * the result code and the variables. Returns false when the fire carried none.
         */
        public static boolean report(Context context, Intent host, int resultCode, Bundle variables) {
            // Without a host intent or its completion URI there is nothing to answer, so nothing
            // is sent.
            String uri = host == null ? null : host.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (uri == null)
                return false;
            Intent completion;
            try {
                // Parsed with the intent scheme; a malformed string is logged and reported as
                // false instead of being thrown.
                completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Log.e("SecureTask", "bad completion intent " + uri);
                return false;
            }
            completion.putExtra(EXTRA_RESULT_CODE, resultCode);
            // A null variables bundle leaves out the variables extra, while the result code is
            // always sent.
            if (variables != null)
                completion.putExtra(EXTRA_VARIABLES, variables);
            context.sendBroadcast(completion);
            return true;
        }
    }

    /**
     * The event side: data passed through a REQUEST_QUERY into the host's following query.
     */
    public static final class AssistSource {
        private static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
        private static final String EXTRA_PASS_THROUGH_MESSAGE_ID = "net.dinglisch.android.tasker.extras.PASS_THROUGH_MESSAGE_ID";

        /**
         * Shared by the whole process and reset when the process restarts; the synchronized attach
         * keeps concurrent callers from getting the same id.
         */
        private static int lastMessageId = 0;

        private AssistSource() {
        }

        /**
         * Attaches the data to a REQUEST_QUERY intent, with a new message id.
         */
        public static synchronized void attachBundle(Intent requestQuery, Bundle data) {
            requestQuery.putExtra(EXTRA_PASS_THROUGH_DATA, data);
            // The pre-increment makes the first id 1.
            requestQuery.putExtra(EXTRA_PASS_THROUGH_MESSAGE_ID, ++lastMessageId);
        }

        public static boolean hasHelperBundle(Bundle extras) {
            // True whenever the key is present, even if its value is null.
            return extras != null && extras.containsKey(EXTRA_PASS_THROUGH_DATA);
        }

        public static Bundle extractBundle(Intent query) {
            // Null when the intent carries no pass-through bundle.
            return query.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }
    }
}
