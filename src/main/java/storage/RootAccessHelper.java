/*
 * Stores each tree grant as a URI string in private preferences under its key, and builds picker
 * intents opened on the primary or removable volume. The constructor also initialises
 * DocumentUtils, so one instance must exist before documents are opened. resolvePath turns a file
 * path into a document URI by rebuilding the filesystem path of each granted tree and matching the
 * path against it.
 */
package storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;

import static android.os.Build.VERSION.SDK_INT;

/**
 * Storage grants: asks for, persists and looks up document-tree grants per key ("defroot" primary,
 * "defsdcard" removable volume).
 */
public class RootAccessHelper {

    private static final String PREFS = "storage_access";
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * resolvePath checks the keys in this order, so a path under both trees resolves through
     * "defroot".
     */
    private static final String[] KEYS = {"defroot", "defsdcard"};

    private final SharedPreferences preferences;

    public RootAccessHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        DocumentUtils.init(context);
    }

    /** The grant stored under key, or null when none was saved. */
    public AccessCheck findAccess(String key) {
        String uri = preferences.getString(key, null);
        return uri == null ? null : new AccessCheck(Uri.parse(uri));
    }

    /** Persists the tree grant returned by the picker under key. */
    public void saveAccess(Context context, String key, Intent data) {
        Uri treeUri = data.getData();
        if (treeUri == null) {
            return;
        }
        // The persisted permission keeps the grant across restarts; the URI is stored only after
        // it is taken.
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        preferences.edit().putString(key, treeUri.toString()).apply();
    }

    public Intent createPrimaryIntent(Context context) {
        // The document id "primary:" is the top of the primary volume.
        return createTreeIntent(DocumentsContract.buildDocumentUri(AUTHORITY, "primary:"));
    }

    /** The picker opened on the removable volume, or null when there is none. */
    public Intent createSdcardIntent(Context context) {
        // getStorageVolumes exists from API 24 on, so older systems get no removable-volume
        // picker.
        if (SDK_INT < 24) {
            return null;
        }
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storage.getStorageVolumes()) {
            // The first removable, non-primary volume with a UUID wins; its top folder has the
            // document id "<uuid>:".
            if (volume.isRemovable() && !volume.isPrimary() && volume.getUuid() != null) {
                return createTreeIntent(DocumentsContract.buildDocumentUri(AUTHORITY, volume.getUuid() + ":"));
            }
        }
        return null;
    }

    private static Intent createTreeIntent(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The initial URI extra exists from API 26 on; older systems get the intent without it.
        if (SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }

    /**
     * Maps a file path onto the document of a granted tree that holds it; a content URI is kept as
     * it is. Null when no granted tree holds the path.
     */
    public Uri resolvePath(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            return uri;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        for (String key : KEYS) {
            AccessCheck access = findAccess(key);
            if (access == null || !access.isGranted(context)) {
                continue;
            }
            Uri treeUri = access.getRootUri(context);
            String treeId = DocumentsContract.getTreeDocumentId(treeUri);
            int colon = treeId.indexOf(':');
            String volume = treeId.substring(0, colon);
            String dir = treeId.substring(colon + 1);
            // Primary maps onto the external storage directory, and any other volume onto
            // /storage/<volume>. For example, tree id "primary:Download" gives volume "primary",
            // dir "Download" and treePath "<external>/Download".
            File volumeRoot = "primary".equals(volume) ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
            String treePath = dir.isEmpty() ? volumeRoot.getPath() : new File(volumeRoot, dir).getPath();
            // The trailing "/" keeps "<external>/Downloads/x" from matching "Download", and the
            // tree folder itself does not match. A path "<external>/Download/a/b.txt" gives rest
            // "a/b.txt" and document id "primary:Download/a/b.txt"; under a whole-volume tree
            // "primary:", "<external>/a/b.txt" gives "primary:a/b.txt".
            if (path.startsWith(treePath + "/")) {
                String rest = path.substring(treePath.length() + 1);
                String docId = dir.isEmpty() ? volume + ":" + rest : treeId + "/" + rest;
                return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
            }
        }
        return null;
    }
}
