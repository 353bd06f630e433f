/*
 * Works through the content resolver of a static application context, which init must set before
 * openRoot or createFile runs; until then the context is null. openRoot lists the children of a
 * tree's top folder, returns the folder named dir, and otherwise creates it with createFile.
 */
package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import documents.DocumentHandle;

/** Opens folders and creates files inside a granted document tree. */
public final class DocumentUtils {

    /** The application context, set by RootAccessHelper, through which the documents are reached. */
    private static Context context;

    private DocumentUtils() {
    }

    static void init(Context ctx) {
        // Keeping the application context instead of the caller's avoids holding an activity in a
        // static field.
        context = ctx.getApplicationContext();
    }

    /** The folder dir at the top of the tree, created when missing; null when it cannot be made. */
    public static DocumentHandle openRoot(Uri treeUri, String dir) {
        ContentResolver resolver = context.getContentResolver();
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootId);
        try (Cursor cursor = resolver.query(children, new String[] {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // Column indices 0, 1 and 2 follow the projection: id, display name and MIME type. The
            // name must match exactly and the child must be a folder, so a plain file named dir is
            // passed over.
            while (cursor != null && cursor.moveToNext()) {
                if (dir.equals(cursor.getString(1)) && Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    return new DocumentHandle(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)));
                }
            }
        } catch (Exception ex) {
            // A failed listing returns null without trying to create the folder.
            return null;
        }
        return createFile(new DocumentHandle(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId)),
                dir, Document.MIME_TYPE_DIR);
    }

    /** A new document name of type mime in the folder parent; null when it cannot be made. */
    public static DocumentHandle createFile(DocumentHandle parent, String name, String mime) {
        try {
            Uri uri = DocumentsContract.createDocument(context.getContentResolver(), parent.getUri(), mime, name);
            return uri == null ? null : new DocumentHandle(context, uri);
        } catch (Exception ex) {
            return null;
        }
    }
}
