/*
 * Creates a new, uniquely named JSON document at the root of a chosen document tree to hold the
 * pre-restore safety copy. It returns a handle bound to that one document, which opens it for
 * writing, reopens it for reading, reports its URI and deletes it. Each open call returns a new
 * stream that the caller must close.
 */
package ir.evrario.restore;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import ir.evrario.autobackup.LocalBackupDestination;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** Creates the safety copy as a new document in the local backup folder tree. */
public final class LocalSafetyCopyDestination
        implements VerifiedSafetyRestore.Destination {
    private final ContentResolver resolver;
    private final Uri tree;

    public LocalSafetyCopyDestination(ContentResolver resolver, Uri tree) {
        this.resolver = resolver;
        this.tree = tree;
    }

    @Override
    public VerifiedSafetyRestore.File create() throws IOException {
        // Failing here means nothing is created when the folder is no longer accessible.
        if (!LocalBackupDestination.isAvailable(resolver, tree)) {
            throw new IOException("Select an accessible local backup folder");
        }
        // The tree's root document is the parent, so the copy lands directly in the selected
        // folder.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        // The time plus a random UUID keeps names distinct even for two copies in the same
        // millisecond.
        String name = "sabt-it-before-restore-" + System.currentTimeMillis()
                + "-" + UUID.randomUUID() + ".json";
        Uri uri = DocumentsContract.createDocument(resolver, parent, "application/json", name);
        // A null result, or a document from a provider other than the tree's, is treated as a
        // failed creation.
        if (uri == null || !uri.getAuthority().equals(tree.getAuthority())) {
            throw new IOException("Safety document unavailable");
        }
        return new VerifiedSafetyRestore.File() {
            @Override
            public OutputStream openWrite() throws IOException {
                OutputStream stream = resolver.openOutputStream(uri, "w");
                if (stream == null) throw new IOException("Cannot open safety output");
                return stream;
            }

            @Override
            public InputStream openRead() throws IOException {
                InputStream stream = resolver.openInputStream(uri);
                if (stream == null) throw new IOException("Cannot reopen safety copy");
                return stream;
            }

            @Override
            public String location() {
                // The URI string identifies the copy to whoever records or shows where it was
                // saved.
                return uri.toString();
            }

            @Override
            public void deleteIncomplete() throws IOException {
                // A false result raises an exception so the caller knows the incomplete copy is
                // still present.
                if (!DocumentsContract.deleteDocument(resolver, uri)) {
                    throw new IOException("Could not remove incomplete safety copy");
                }
            }
        };
    }
}
