// Stands in for the platform's dispatch of a plain ContentResolver.query to a DocumentsProvider: Robolectric's ContentResolver calls the provider's pre-O query form, which DocumentsProvider refuses, so it is passed on to the Bundle form the platform uses.
package stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Registered for every run in src/test/resources/robolectric.properties; serves StubExternalStorageProvider. */
@Implements(DocumentsProvider.class)
public class StubDocumentsProvider {

    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
