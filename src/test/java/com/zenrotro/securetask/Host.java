/*
 * Keeps no state of its own; every helper reads or drives Robolectric's shadows of the
 * application. What accumulates in one test, such as the list of sent broadcasts scanned by
 * completions and lastRequestQuery, therefore covers everything earlier in that test. A typical
 * sequence is prepareDevice and acceptEula, then edit or open, save for the result intent, fire or
 * query with its bundle, runServices, and completions. Nearly every step ends with idle, because
 * Robolectric's paused main looper runs posted work only when told to.
 */
package com.zenrotro.securetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrotro.securetask.receivers.AdminReceiver;
import com.zenrotro.securetask.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the automation host's part of the plug-in protocol under Robolectric: opens an edit
 * screen for a result, saves it, fires or queries the saved bundle in an ordered broadcast and
 * collects the later completion results. Tests use its static methods; run alone, it is the
 * README's example (see {@link #example()}).
 */
@RunWith(RobolectricTestRunner.class)
public final class Host {
    public static final String PKG = "com.zenrotro.securetask";
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    public static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";
    public static final String CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    public static final String COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
    public static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    public static final String RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
    public static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    public static final String REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    /** Every capability the host offers: return variables, replacement, relevant variables, sync, pass-through. */
    public static final int ALL_CAPABILITIES = 2 | 4 | 8 | 16 | 32 | 64;
    /**
     * Action of the completion intent that fire passes along; completions picks out the plug-in's
     * later answers by it, and query sends no completion intent.
     */
    static final String COMPLETE = "host.action.PLUGIN_COMPLETE";

    /** An answer to an ordered broadcast: the result code and the variables returned. */
    public static final class Result {
        public final int code;
        public final Bundle extras;

        Result(int code, Bundle extras) {
            this.code = code;
            this.extras = extras;
        }

        /** The returned variable, or null. */
        public String variable(String name) {
            // A result with no extras, or with extras that hold no VARIABLES bundle, gives null
            // rather than throwing.
            Bundle vars = extras == null ? null : extras.getBundle(VARIABLES);
            return vars == null ? null : vars.getString(name);
        }

        @Override
        public String toString() {
            // ok uses this string as its failure message, so a wrong code is shown together with
            // any returned variables.
            return "code " + code + (extras == null ? "" : ", variables " + extras.getBundle(VARIABLES));
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the device ready as its owner would with adb: device owner, admin active, no battery optimisation. */
    public static ComponentName prepareDevice() {
        // The admin component is returned so that tests can pass it to DevicePolicyManager calls
        // and shadows.
        ComponentName admin = new ComponentName(app(), AdminReceiver.class);
        shadowOf(dpm()).setDeviceOwner(admin);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(PKG, true);
        return admin;
    }

    /** Opens an edit screen as the host does (EDIT_SETTING, or EDIT_CONDITION for Query* screens). */
    public static <A extends Activity> ActivityController<A> edit(Class<A> screen, Bundle previous) {
        // A screen whose simple name starts with "Query" is opened as a condition editor, and any
        // other, such as FireWifiActivity, as an action editor.
        String action = screen.getSimpleName().startsWith("Query")
                ? "com.twofortyfouram.locale.intent.action.EDIT_CONDITION"
                : "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
        // The capability mask sent is 2|4|8|16|32|64 = 126, so each screen sees a host that offers
        // every flag listed there.
        Intent intent = new Intent(action).setClassName(PKG, screen.getName())
                .putExtra(EXTRA_BREADCRUMB, "Task")
                .putExtra(CAPABILITIES, ALL_CAPABILITIES);
        if (previous != null) {
            intent.putExtra(EXTRA_BUNDLE, previous);
        }
        // setup runs create, start, resume and visible. The controller is returned so that callers
        // can also pause, stop or recreate the screen.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Sets views given as id, value pairs, presses Save; returns the result intent (bundle and blurb), or null when the screen stays open. */
    public static Intent save(Activity screen, Object... views) {
        // Arguments alternate between an Integer view id and a value passed through
        // String.valueOf. For example, (id1, true, id2, 3) checks a box and selects spinner
        // position 3. An odd count throws ArrayIndexOutOfBoundsException, and a non-Integer id
        // throws ClassCastException.
        for (int i = 0; i < views.length; i += 2) {
            setView(screen, (Integer) views[i], String.valueOf(views[i + 1]));
        }
        // Save is pressed through onMenuItemSelected with the save menu id, the same path a tap on
        // the action takes.
        screen.onMenuItemSelected(0, new RoboMenuItem(R.id.twofortyfouram_locale_menu_save));
        idle();
        // Refused input keeps the screen open or finishes it without RESULT_OK, and both cases
        // give null.
        if (!screen.isFinishing() || shadowOf(screen).getResultCode() != Activity.RESULT_OK) {
            return null;
        }
        return shadowOf(screen).getResultIntent();
    }

    /** Opens an edit screen with no previous bundle. */
    public static <A extends Activity> A open(Class<A> screen) {
        return edit(screen, null).get();
    }

    /** The screen refused its input: no result, and its message shown. */
    public static void refused(Activity screen, Object... views) {
        assertNull(save(screen, views));
        // The latest toast must be the app's invalid-input text, so a screen that stays open for
        // any other reason fails here.
        assertEquals(screen.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
    }

    /** The fire answered OK (the message shows the returned variables). */
    public static Result ok(Result result) {
        // -1 is the value of Activity.RESULT_OK.
        assertEquals(result.toString(), -1, result.code);
        return result;
    }

    public static DevicePolicyManager dpm() {
        return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Fires a saved bundle at FireReceiver as an ordered FIRE_SETTING broadcast. */
    public static Result fire(Bundle bundle) {
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(PKG, PKG + ".receivers.FireReceiver")
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra(CAPABILITIES, ALL_CAPABILITIES)
                .putExtra(COMPLETION_INTENT, new Intent(COMPLETE).toUri(Intent.URI_INTENT_SCHEME));
        return ordered(fire);
    }

    /** Queries a saved condition bundle at QueryReceiver, with the pass-through data of a REQUEST_QUERY (or null). */
    public static Result query(Bundle bundle, Bundle passThrough) {
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClassName(PKG, PKG + ".receivers.QueryReceiver")
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra(CAPABILITIES, ALL_CAPABILITIES);
        // Without pass-through data, the query carries no PASS_THROUGH extra at all.
        if (passThrough != null) {
            query.putExtra(PASS_THROUGH, passThrough);
        }
        return ordered(query);
    }

    /** The pass-through data of the last REQUEST_QUERY the plug-in sent, or null. */
    public static Bundle lastRequestQuery() {
        Intent last = null;
        // Robolectric lists every broadcast sent so far, oldest first, so the last match is the
        // newest REQUEST_QUERY.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (REQUEST_QUERY.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last == null ? null : last.getBundleExtra(PASS_THROUGH);
    }

    /** The results the plug-in sent later through the completion intent. */
    public static List<Result> completions() {
        List<Result> results = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (COMPLETE.equals(sent.getAction())) {
                // The code defaults to 0 when the intent carries none. All the intent's extras are
                // kept so that variable can read VARIABLES from them.
                results.add(new Result(sent.getIntExtra(RESULT_CODE, 0), sent.getExtras()));
            }
        }
        return results;
    }

    private static Result ordered(Intent intent) {
        final Result[] answer = new Result[1];
        // This final receiver runs after FireReceiver or QueryReceiver and sees the code and
        // extras they set. Passing false means no empty Bundle is made, so extras stay null when
        // none were set.
        app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                answer[0] = new Result(getResultCode(), getResultExtras(false));
            }
        }, null, 0, null, null);
        // The broadcast is delivered on the main looper; without this idle, answer[0] would still
        // be null.
        idle();
        return answer[0];
    }

    /** Runs the services the plug-in started, as the system would, until none is left. */
    public static void runServices() {
        Intent started;
        // The queue is drained until empty, so services that a running service starts are run as
        // well.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // startCommand(0, 1) passes no flags and start id 1, and onStartCommand runs
                // before get returns.
                Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    // The service works on its own thread; the main thread keeps running meanwhile.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    CountDownLatch done = new CountDownLatch(1);
                    // The posted message runs only after the work queued ahead of it, so its
                    // countDown marks the end of that work. Meanwhile the main looper is idled
                    // every 10 ms, so main-thread work that the service posts can still run.
                    new Handler((Looper) looper.get(service)).post(done::countDown);
                    while (!done.await(10, TimeUnit.MILLISECONDS)) {
                        idle();
                    }
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                // An unknown class, a missing field or an interrupt fails the test.
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a view of the screen from text: a check box or switch from true/false, a spinner from its position, a text view from the text. */
    public static void setView(Activity screen, int id, String value) {
        View view = screen.findViewById(id);
        // CompoundButton is itself a TextView, so it must be tested first, or a check box would
        // get its label set instead of its state. Any value other than "true", in any letter case,
        // unchecks it.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(Boolean.parseBoolean(value));
        } else if (view instanceof Spinner) {
            ((Spinner) view).setSelection(Integer.parseInt(value));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else {
            throw new IllegalArgumentException("No settable view " + value);
        }
        // Idling lets listeners that the change triggered run before the next step.
        idle();
    }

    /**
     * The README's example: -Dscreen=FireWifiActivity -Dviews=id=value,id=value. Makes the device
     * ready, accepts the licence agreement in the app's own dialog, opens the screen, sets its
     * views, saves, prints the blurb and bundle, fires or queries it and prints the answers.
     */
    @Test
    public void example() throws Exception {
        String name = System.getProperty("screen");
        if (name == null) {
            // Without -Dscreen the test passes at once, so ordinary test runs skip the example.
            return;
        }
        prepareDevice();
        acceptEula();
        // The screen name is resolved as a class in the app's ui package.
        Class<? extends Activity> screen = Class.forName(PKG + ".ui." + name).asSubclass(Activity.class);
        Activity activity = edit(screen, null).get();
        System.out.println("Title: " + activity.getTitle());
        String views = System.getProperty("views", "");
        // The views property is split on commas and then at the first "=", so a value may contain
        // "=" but not ",". Each id is looked up by its resource name in the app's package.
        for (String pair : views.isEmpty() ? new String[0] : views.split(",")) {
            String[] kv = pair.split("=", 2);
            setView(activity, activity.getResources().getIdentifier(kv[0], "id", PKG), kv[1]);
        }
        Intent saved = save(activity);
        if (saved == null) {
            System.out.println("Not saved: the screen stayed open");
            return;
        }
        Bundle bundle = saved.getBundleExtra(EXTRA_BUNDLE);
        System.out.println("Blurb: " + saved.getStringExtra(EXTRA_BLURB));
        System.out.println("Bundle: " + bundle);
        // Query screens are queried with no pass-through data, and all other screens are fired.
        Result result = name.startsWith("Query") ? query(bundle, null) : fire(bundle);
        System.out.println("Answer: " + result);
        runServices();
        for (Result later : completions()) {
            System.out.println("Completion: " + later);
        }
    }

    /** Taps the preference in the launcher's settings list. */
    public static Preference click(MainActivity main, String key) {
        // Idling first lets the settings fragment attach and fill its list before the lookup.
        idle();
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.settings);
        Preference preference = settings.findPreference(key);
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The comparison is by identity, so the adapter row must hold the very Preference
            // found by key. performItemClick on that row then runs the click a tap would. A key
            // with no row throws AssertionError.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return preference;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Types the lock password into the launcher's settings screen, as the user does. */
    public static void setPassword(String password) {
        // Each call launches a new MainActivity. Clicking the key preference opens its edit
        // dialog, which is then the latest dialog and is confirmed with its positive button.
        EditTextPreference key = (EditTextPreference) click(Robolectric.buildActivity(MainActivity.class).setup().get(), "key");
        key.getEditText().setText(password);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Accepts the licence agreement the way a user does: in the launcher's agreement dialog. */
    public static void acceptEula() {
        // Launching MainActivity is expected to show the agreement dialog as the latest dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ScrollView text = dialog.findViewById(R.id.eulaScrollableView);
        // The agreement text is scrolled to its end before the accept button is pressed.
        text.fullScroll(View.FOCUS_DOWN);
        text.scrollTo(0, Integer.MAX_VALUE / 2);
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
