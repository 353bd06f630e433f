// Stands in for the platform's settings provider (authority "settings"): answers queries on the global, secure and system tables with name/value rows of the settings Robolectric's ShadowSettings holds.
package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import com.google.common.collect.Table;

import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reached through {@link StubPackageManager}, which resolves the authority for every run. A query of
 * Settings.Global/Secure/System.CONTENT_URI (or of one row, CONTENT_URI/name) lists the table's
 * rows (_id, name, value), the values as Settings.X.getString answers them; a test sets them with
 * Settings.X.put*. Changes are notified by Robolectric's put as on a device.
 */
public class StubSettingsProvider extends ContentProvider {

    public static final String AUTHORITY = Settings.AUTHORITY;

    private static final String[] COLUMNS = {"_id", "name", "value"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and its arguments are ignored, and only the second path segment narrows the
        // rows, where the platform's provider also reads a "name=?" selection.
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        Set<String> names = names(table);
        if (names == null) {
            return null;
        }
        if (uri.getPathSegments().size() > 1) {
            names.retainAll(uri.getPathSegments().subList(1, 2));
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        ContentResolver resolver = getContext().getContentResolver();
        int id = 1;
        for (String name : names) {
            String value = "global".equals(table) ? Settings.Global.getString(resolver, name)
                    : "secure".equals(table) ? Settings.Secure.getString(resolver, name)
                    : Settings.System.getString(resolver, name);
            cursor.newRow().add("_id", id++).add("name", name).add("value", value);
        }
        return cursor;
    }

    /** The names the table holds in Robolectric (set ones and its defaults), or null for no such table. */
    private static Set<String> names(String table) {
        switch (table) {
            case "global":
                return new TreeSet<>(ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowSettings.ShadowGlobal.class, "settings").keySet());
            case "secure":
                return new TreeSet<>(ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowSettings.ShadowSecure.class, "dataMap").keySet());
            case "system":
                Set<String> names = new TreeSet<>(ReflectionHelpers.<Table<Integer, String, ?>>getStaticField(ShadowSettings.ShadowSystem.class, "settingsByUser").columnKeySet());
                names.addAll(ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowSettings.ShadowSystem.class, "DEFAULTS").keySet());
                return names;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert, delete and update change nothing here, unlike the platform's provider, which writes
     * the setting; tests write through Settings.X.put* instead.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
