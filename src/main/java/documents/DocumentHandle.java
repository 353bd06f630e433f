/*
 * Wraps a URI and answers existence and size questions for it. A file URI is answered from the
 * file system path. Any other URI is answered by a content resolver query, where a failed or empty
 * query counts as missing, or as size 0.
 */
package documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/** A document (content URI) or plain file (file URI) that the services read or write. */
public class DocumentHandle {

    private final Context context;
    private final Uri uri;

    public DocumentHandle(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean exists() {
        // File URIs bypass the resolver, because it would not return rows for them.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).exists();
        }
        // Try-with-resources closes the cursor; a null cursor is allowed and is not closed.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // The document exists only if the query returns at least one row.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception ex) {
            // Any error from the provider, such as a revoked permission, is treated as "does not
            // exist".
            return false;
        }
    }

    /** The size in bytes, 0 when unknown. */
    public long getLength() {
        if ("file".equals(uri.getScheme())) {
            // File.length() is itself 0 for a missing file.
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            // A null SIZE column means the provider does not know the size; this falls through to
            // 0.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception ex) {
            // unknown
        }
        return 0;
    }
}
