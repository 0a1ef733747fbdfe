/*
 * Static checks for backup folder URIs from the Storage Access Framework, accepted only from the
 * external storage documents provider. isLocalTree checks the URI's scheme, authority and tree
 * document id. isAvailable adds a persisted read-and-write grant and a successful query of the
 * tree's root document. folderName derives a display name from the tree document id. Errors from
 * parsing the id or querying the provider yield false or an empty string.
 */
package ir.evrario.autobackup;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class LocalBackupDestination {

    private static final String EXTERNAL_STORAGE_AUTHORITY =
            "com.android.externalstorage.documents";

    private LocalBackupDestination() {
    }

    public static boolean isSupportedAuthority(@Nullable String authority) {
        return EXTERNAL_STORAGE_AUTHORITY.equals(authority);
    }

    public static boolean isLocalTree(@Nullable Uri treeUri) {
        // Scheme and authority are checked first, so only content URIs from the supported provider
        // reach the parsing below.
        if (treeUri == null || !ContentResolver.SCHEME_CONTENT.equals(treeUri.getScheme())) return false;
        if (!isSupportedAuthority(treeUri.getAuthority())) return false;
        try {
            // getTreeDocumentId throws for URIs that are not trees; catching it rejects them
            // instead of failing the caller.
            return !DocumentsContract.getTreeDocumentId(treeUri).isEmpty();
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static boolean isAvailable(@NonNull ContentResolver resolver, @Nullable Uri treeUri) {
        if (!isLocalTree(treeUri)) return false;
        // The persisted grant must match the tree URI exactly and allow both read and write; a
        // read-only grant or a grant on another tree does not count.
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (treeUri.equals(permission.getUri())
                    && permission.isReadPermission()
                    && permission.isWritePermission()) {
                try {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                            treeUri,
                            DocumentsContract.getTreeDocumentId(treeUri)
                    );
                    try (Cursor cursor = resolver.query(
                            documentUri,
                            new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                            null,
                            null,
                            null
                    )) {
                        // Available only when the root document returns a row with a non-null id;
                        // a null cursor or an empty result gives false. try-with-resources closes
                        // the cursor.
                        return cursor != null && cursor.moveToFirst() && cursor.getString(0) != null;
                    }
                } catch (RuntimeException error) {
                    return false;
                }
            }
        }
        // Reached when no persisted grant matches the tree URI with both read and write.
        return false;
    }

    @NonNull
    public static String folderName(@Nullable Uri treeUri) {
        if (!isLocalTree(treeUri)) return "";
        try {
            return folderNameFromDocumentId(DocumentsContract.getTreeDocumentId(treeUri));
        } catch (RuntimeException error) {
            return "";
        }
    }

    @NonNull
    static String folderNameFromDocumentId(@Nullable String documentId) {
        // Keeps the text after the last slash, then after the last colon, and trims it. A
        // hypothetical id "primary:Backups/Shop" gives "Shop", "primary:Backups" gives "Backups",
        // and "primary:" gives "".
        if (documentId == null || documentId.isEmpty()) return "";
        String value = documentId;
        int slash = value.lastIndexOf('/');
        if (slash >= 0) value = value.substring(slash + 1);
        int colon = value.lastIndexOf(':');
        if (colon >= 0) value = value.substring(colon + 1);
        return value.trim();
    }
}
