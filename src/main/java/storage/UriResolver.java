/*
 * Prefers the given document URI; only when it is null does it fall back to a file URI for the
 * path, checked for readability first.
 */
package storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import documents.DocumentHandle;

/**
 * Turns a path typed by the user, or the granted document found for it, into a readable document.
 */
public final class UriResolver {

    private UriResolver() {
    }

    /** The document at uri; without one, the plain file at path when it can be read; else null. */
    public static DocumentHandle resolve(Context context, String path, Uri uri) {
        if (uri != null) {
            return new DocumentHandle(context, uri);
        }
        // The path must not be null here, since new File(null) throws NullPointerException.
        File file = new File(path);
        if (file.canRead()) {
            return new DocumentHandle(context, Uri.fromFile(file));
        }
        return null;
    }
}
