// Stand-in for the device's external-storage documents provider
// (authority com.android.externalstorage.documents), which Robolectric does not have. It serves a
// local folder as the "primary" volume: document ids read "primary:<path under the folder>", like
// the real provider's, and every call does the real work on the files.
package ir.evrario.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String VOLUME = "primary:";
    private static final String[] DOCUMENT_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    private File root;

    /** Registers a provider over {@code root} under the external-storage authority. */
    public static LocalDocumentsProvider install(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(LocalDocumentsProvider.class)
                .create(info)
                .get()
                .withRoot(root);
    }

    /** The tree URI the folder picker returns for {@code path}, a folder below the root. */
    public static Uri treeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + path);
    }

    private LocalDocumentsProvider withRoot(File folder) {
        root = folder;
        return this;
    }

    @Override
    public boolean onCreate() {
        // The platform's external-storage provider discovers the device's volumes when it is
        // created; this one does nothing until install sets the root.
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS});
        // Only one root is reported, where the platform provider lists each mounted volume with
        // more columns, such as its title and free space.
        result.newRow().add(Root.COLUMN_ROOT_ID, "primary")
                .add(Root.COLUMN_DOCUMENT_ID, VOLUME)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(result, existing(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = existing(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException(parentDocumentId + " is no folder");
        for (File child : children) addRow(result, child);
        return result;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        String parent = parentDocumentId.endsWith(":") || parentDocumentId.endsWith("/")
                ? parentDocumentId : parentDocumentId + "/";
        return documentId.startsWith(parent);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = existing(parentDocumentId);
        File file = new File(parent, displayName);
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType)
                    ? file.mkdir() : file.createNewFile();
            // A name that already exists makes creation fail here, whereas the platform provider
            // picks a unique name for the new document instead.
            if (!created) throw new FileNotFoundException("Cannot create " + file);
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
        return documentId(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName)
            throws FileNotFoundException {
        File file = existing(documentId);
        File target = new File(file.getParentFile(), displayName);
        if (target.exists() || !file.renameTo(target)) {
            throw new FileNotFoundException("Cannot rename " + file + " to " + displayName);
        }
        return documentId(target);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = existing(documentId);
        if (!file.delete()) throw new FileNotFoundException("Cannot delete " + file);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(existing(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    private void addRow(MatrixCursor cursor, File file) {
        boolean directory = file.isDirectory();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_SIZE, directory ? null : file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR
                        : file.getName().endsWith(".json") ? "application/json"
                        : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, directory ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME);
    }

    private File existing(String documentId) throws FileNotFoundException {
        if (documentId == null || !documentId.startsWith(VOLUME)) {
            throw new FileNotFoundException("Unknown document " + documentId);
        }
        String path = documentId.substring(VOLUME.length());
        File file = path.isEmpty() ? root : new File(root, path);
        if (!file.exists()) throw new FileNotFoundException("Missing document " + documentId);
        return file;
    }

    private String documentId(File file) {
        String path = root.toURI().relativize(file.toURI()).getPath();
        return VOLUME + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }
}
