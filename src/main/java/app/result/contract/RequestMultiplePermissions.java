/*
 * Requests a set of permissions through an activity result. createIntent hands the array to the
 * companion, which builds the request-permissions Intent with the names as an extra. Before
 * launching, getSynchronousResult can answer at once: an empty input gives an empty map, and
 * permissions that are already all granted give each name mapped to true; otherwise it returns
 * null and the request goes ahead. parseResult later pairs the returned names with their grant
 * codes.
 */
package app.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    public static final RequestMultiplePermissions.Companion Companion = new RequestMultiplePermissions.Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return RequestMultiplePermissions.Companion.createIntent(input);
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Any code but RESULT_OK, such as a cancelled request, yields an empty map rather than a
        // map of denials.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        } else if (intent == null) {
            return MapsKt.emptyMap();
        } else {
            // The names and the grant codes come back as parallel arrays under two separate
            // extras; if either is missing the result is an empty map.
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if (grantResults != null && permissions != null) {
                ArrayList<Boolean> grantedList = new ArrayList<>(grantResults.length);
                int i = 0;

                // A grant code becomes true only for PERMISSION_GRANTED; any other code, such as
                // PERMISSION_DENIED, becomes false.
                for (int count = grantResults.length; i < count; ++i) {
                    int result = grantResults[i];
                    boolean granted;
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    } else {
                        granted = false;
                    }

                    grantedList.add(granted);
                }

                // Zip pairs entries by index and stops at the shorter list, and toMap keeps the
                // last value for a repeated name; for names [A, B] and codes [GRANTED, DENIED] the
                // map is {A=true, B=false}.
                return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(permissions), grantedList));
            } else {
                return MapsKt.emptyMap();
            }
        }
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        boolean empty;
        if (input.length == 0) {
            empty = true;
        } else {
            empty = false;
        }

        // An empty request needs no dialog, so an empty map is returned without launching
        // anything.
        if (empty) {
            return new SynchronousResult<>(MapsKt.<String, Boolean>emptyMap());
        }

        boolean allGranted = true;
        // The scan stops at the first permission that is not granted, since one missing grant is
        // enough to require the launch.
        for (String permission : input) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        SynchronousResult<Map<String, Boolean>> result;
        if (allGranted) {
            // The map is sized from the input length but never below 16; LinkedHashMap keeps the
            // input order, and duplicate names collapse into one entry.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
            Map<String, Boolean> grantedMap = new LinkedHashMap<>(capacity);

            for (int i = 0; i < input.length; ++i) {
                Pair<String, Boolean> pair = TuplesKt.to(input[i], Boolean.TRUE);
                grantedMap.put(pair.getFirst(), pair.getSecond());
            }

            result = new SynchronousResult<>(grantedMap);
        } else {
            // Null means there is no immediate answer, so the permission request Intent is
            // launched instead.
            result = null;
        }

        return result;
    }

    public static final class Companion {
        public Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return intent;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
