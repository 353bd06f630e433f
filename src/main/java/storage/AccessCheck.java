/*
 * Wraps one tree URI and answers two questions: whether a persisted read-and-write grant for
 * exactly that URI is still held, and whether the tree can be read now. isAvailable checks the
 * grant first, so it never queries a tree without one.
 */
package storage;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/** A stored document-tree grant: the tree URI the user picked for one storage key. */
public class AccessCheck {

    private final Uri treeUri;

    public AccessCheck(Uri treeUri) {
        this.treeUri = treeUri;
    }

    /** True while the app still holds the persisted read and write permission on the tree. */
    public boolean isGranted(Context context) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // The URI must equal the stored one, and a grant with only read or only write does not
            // count.
            if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /** True when the grant is held and the tree's root can be reached now (its volume is mounted). */
    public boolean isAvailable(Context context) {
        if (!isGranted(context)) {
            return false;
        }
        // The tree's own document id names its top folder, so this URI addresses the root
        // document.
        Uri root = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        try (Cursor cursor = context.getContentResolver().query(root,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            // A null or empty cursor, or any exception from the provider, counts as unavailable.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception ex) {
            return false;
        }
    }

    public Uri getRootUri(Context context) {
        return treeUri;
    }
}
