// Stands in for the platform's external-storage documents provider (authority com.android.externalstorage.documents) that the storage grants point at: a small DocumentsProvider over the primary storage folder.
package stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reached through {@link StubPackageManager}, which resolves its authority for every run. Root
 * "primary" is {@link #getFolder()} (Robolectric's external storage directory); document ids are
 * "primary:" + the path under it, as on a device. A test grants the tree with {@link #treeUri()} as
 * the picker's answer and reads the files on disk under {@link #getFolder()}.
 */
public class StubExternalStorageProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String ROOT_ID = "primary";

    private static final String[] DEFAULT_ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /** Mime types given at creation, by document id (the platform derives them from the extension). */
    private final Map<String, String> types = new HashMap<>();

    /** The folder behind root "primary". */
    public static File getFolder() {
        return Environment.getExternalStorageDirectory();
    }

    /** The tree URI the document-tree picker answers for primary storage. */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID + ":");
    }

    /** The file behind a document URI of this provider. */
    public static File fileOf(Uri documentUri) {
        return new File(getFolder(), DocumentsContract.getDocumentId(documentUri).substring(ROOT_ID.length() + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        result.newRow()
                .add(Root.COLUMN_ROOT_ID, ROOT_ID)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_LOCAL_ONLY)
                .add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_DOCUMENT_ID, ROOT_ID + ":")
                .add(Root.COLUMN_AVAILABLE_BYTES, getFolder().getUsableSpace());
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        addRow(result, documentId, file(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(result, idOf(child), child);
            }
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File parent = file(parentDocumentId);
        String name = displayName;
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (!Document.MIME_TYPE_DIR.equals(mimeType) && extension != null && !name.endsWith("." + extension)) {
            name += "." + extension;
        }
        File target = new File(parent, name);
        // A clash becomes "name (1)", "name (2)" after the whole name, so "a.txt" yields "a.txt
        // (1)"; the platform's provider puts the counter before the extension, as "a (1).txt".
        for (int n = 1; target.exists(); n++) {
            target = new File(parent, name + " (" + n + ")");
        }
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? target.mkdirs() : target.createNewFile();
            if (!made) {
                throw new IllegalStateException("Failed to create " + target);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + target, e);
        }
        String id = idOf(target);
        types.put(id, mimeType);
        return id;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
        types.remove(documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A plain prefix test on the ids that leaves ".." segments unresolved, where the
        // platform's provider compares the canonical files.
        String parent = parentDocumentId.endsWith(":") || parentDocumentId.endsWith("/") ? parentDocumentId : parentDocumentId + "/";
        return documentId.startsWith(parent);
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT_ID + ":")) {
            throw new FileNotFoundException("No root for " + documentId);
        }
        File file = new File(getFolder(), documentId.substring(ROOT_ID.length() + 1));
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    private static String idOf(File file) {
        String root = getFolder().getAbsolutePath();
        String path = file.getAbsolutePath();
        return ROOT_ID + ":" + (path.equals(root) ? "" : path.substring(root.length() + 1));
    }

    private void addRow(MatrixCursor result, String documentId, File file) {
        String mime;
        int flags;
        if (file.isDirectory()) {
            mime = Document.MIME_TYPE_DIR;
            // Directories here offer only create and delete, and files only write and delete,
            // whatever the file's permissions; the platform's provider also offers rename and
            // move, and offers write only where the file is writable.
            flags = Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE;
        } else {
            String name = file.getName();
            String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
            String byExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            mime = types.containsKey(documentId) ? types.get(documentId)
                    : byExtension != null ? byExtension : "application/octet-stream";
            flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        }
        result.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, mime)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
