/*
 * Lets other apps read files in the cache's invoices directory through content URIs that carry
 * only the file name. getUriForFile builds such a URI for a file that sits directly in that
 * directory. Every provider entry point maps a URI back through resolveInvoiceFile. It
 * canonicalizes the path and rejects anything that is not a direct child, is not an existing
 * regular file, or does not end in .pdf, .png or .zip. query reports name and size, openFile opens
 * read-only, and insert, delete and update always throw.
 */
package ir.evrario.invoice;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Shares invoice files from the cache directory through path-free, read-only content URIs. */
public class InvoiceFileProvider extends ContentProvider {
    private static final String INVOICE_DIRECTORY = "invoices";
    private static final String MIME_TYPE_PDF = "application/pdf";

    /** Converts an app-private invoice path into a path-free, read-only sharing Uri. */
    public static Uri getUriForFile(Context context, File invoiceFile) throws IOException {
        // Both paths are canonicalized, which resolves symbolic links and .. before the parent
        // comparison. A file in a nested subdirectory is rejected too, because its parent differs.
        File directory = new File(context.getCacheDir(), INVOICE_DIRECTORY).getCanonicalFile();
        File file = invoiceFile.getCanonicalFile();
        if (!directory.equals(file.getParentFile())) {
            throw new IOException("Invoice file is outside the shared cache directory.");
        }
        // The authority must match the one this provider is registered under. Only the file name
        // goes into the path, never the directory.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".fileprovider")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        File file = resolveInvoiceFile(uri);
        // The suffix decides the type. resolveInvoiceFile has already restricted names to .pdf,
        // .png or .zip, so the fallback only ever serves .pdf.
        if (file.getName().endsWith(".png")) return "image/png";
        if (file.getName().endsWith(".zip")) return "application/zip";
        return MIME_TYPE_PDF;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        File file = resolveInvoiceFile(uri);
        // A null projection means display name and size. Other requested columns get null values,
        // so the single row always matches the caller's column order.
        String[] columns = projection != null
                ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                row.add(file.length());
            } else {
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted. Modes such as "w", "rw" or "rwt" fail before the
        // file is even resolved.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Invoice files are read-only.");
        }
        return ParcelFileDescriptor.open(resolveInvoiceFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Invoice files are read-only.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Invoice files are read-only.");
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Invoice files are read-only.");
    }

    private File resolveInvoiceFile(Uri uri) {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Provider context is unavailable.");
        }
        List<String> pathSegments = uri.getPathSegments();
        // The URI must hold exactly one path segment, the file name. URIs with no path or a nested
        // path are rejected.
        if (pathSegments.size() != 1) {
            throw new IllegalArgumentException("Invalid invoice URI.");
        }
        try {
            File directory = new File(context.getCacheDir(), INVOICE_DIRECTORY).getCanonicalFile();
            // The segment arrives decoded, so a name like .. or a link pointing elsewhere is
            // possible. After canonicalization such a candidate has a different parent and fails
            // the check below.
            File candidate = new File(directory, pathSegments.get(0)).getCanonicalFile();
            if (!directory.equals(candidate.getParentFile()) || !candidate.isFile()) {
                throw new IllegalArgumentException("Invalid invoice file.");
            }
            // The suffix check is case-sensitive, so a name ending in .PDF is refused.
            if (!candidate.getName().endsWith(".pdf")
                    && !candidate.getName().endsWith(".png")
                    && !candidate.getName().endsWith(".zip")) {
                throw new IllegalArgumentException("Invalid invoice file.");
            }
            return candidate;
        } catch (IOException error) {
            // Failures to canonicalize either path are reported as the same invalid-file error as
            // the other checks.
            throw new IllegalArgumentException("Invalid invoice file.", error);
        }
    }
}
