/*
 * Performs one automatic ledger backup into a chosen local document tree and records the outcome
 * in the backup settings store. run checks the folder (non-empty, local, a persisted read and
 * write grant, a reachable root), lists the managed snapshot files, snapshots the current ledger
 * and fingerprints it. If the fingerprint and last written document still match, writing is
 * skipped; otherwise a staging file is written, read back, renamed into place and recorded as the
 * new success. Old managed snapshots beyond seven are then pruned, and failure returns go through
 * fail, keyed by the tree loaded at the start.
 */
package ir.evrario.autobackup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import ir.evrario.backup.BackupDocument;
import ir.evrario.backup.BackupFileNames;
import ir.evrario.backup.BackupReader;
import ir.evrario.backup.BackupSerializer;
import ir.evrario.backup.BackupValidationException;
import ir.evrario.backup.BackupWriter;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.restore.CurrentLedgerSafetySnapshot;
import ir.evrario.restore.RestorePreparationService;
import ir.evrario.restore.RestoreValidationException;
import ir.evrario.settings.BusinessSettingsStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class AutomaticBackupRunner {
    public enum Result {
        SUCCESS,
        /**
         * Returned when updateForFolder does not accept the success for the tree loaded at the
         * start; the verified file stays written, but no success is recorded and no pruning runs.
         */
        SAVED_IN_PREVIOUS_FOLDER,
        SKIPPED_UNCHANGED,
        FOLDER_UNAVAILABLE,
        WRITE_FAILED,
        RETENTION_FAILED
    }

    /**
     * Number of managed snapshot files left after pruning; the document just verified is never one
     * of those deleted.
     */
    private static final int RETAINED_SNAPSHOTS = 7;

    /**
     * The same constant is used for the live ledger and for the stored file in
     * matchesCurrentSnapshot, so both fingerprints are computed at one time value and can be
     * compared.
     */
    private static final long FINGERPRINT_CREATED_AT = 1L;

    private static final String STAGING_MIME_TYPE = "application/octet-stream";

    /**
     * Only names fitting this auto or local backup pattern are listed, compared and pruned;
     * staging files ending in .partial and unrelated files in the folder are left alone.
     */
    private static final Pattern MANAGED_SNAPSHOT_NAME = Pattern.compile(
            "^sabt-it-(?:auto|local)-backup-\\d{4}-\\d{2}-\\d{2}-"
                    + "\\d{6}-\\d{3}\\.json$"
    );

    private final Context context;
    private final AppDatabase database;
    private final BusinessSettingsStore businessSettingsStore;
    private final AutomaticBackupSettingsStore settingsStore;
    private final String appVersion;

    public AutomaticBackupRunner(
            Context context,
            AppDatabase database,
            BusinessSettingsStore businessSettingsStore,
            AutomaticBackupSettingsStore settingsStore,
            String appVersion
    ) {
        // The application context is kept so that a short-lived caller's context is not held by
        // the runner.
        this.context = context.getApplicationContext();
        this.database = database;
        this.businessSettingsStore = businessSettingsStore;
        this.settingsStore = settingsStore;
        this.appVersion = appVersion;
    }

    public Result run() {
        return run(false);
    }

    public Result run(boolean forceWrite) {
        // Settings are loaded once; their treeUri keys every later settings update in this run.
        return run(forceWrite, settingsStore.load());
    }

    Result run(boolean forceWrite, AutomaticBackupSettings initialSettings) {
        String initialTree = initialSettings.treeUri;
        // Each folder check below records FOLDER_UNAVAILABLE on failure: an empty, unparseable or
        // non-local tree, a missing persisted read-and-write grant, or a root that cannot be
        // found.
        if (!initialSettings.hasFolder()) {
            return fail(initialTree, AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                    Result.FOLDER_UNAVAILABLE);
        }
        final Uri treeUri;
        try {
            treeUri = Uri.parse(initialSettings.treeUri);
            if (!LocalBackupDestination.isLocalTree(treeUri)) {
                return fail(initialTree, AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                        Result.FOLDER_UNAVAILABLE);
            }
        } catch (RuntimeException ignored) {
            return fail(initialTree, AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                    Result.FOLDER_UNAVAILABLE);
        }
        if (!hasPersistedTreePermission(treeUri)) {
            return fail(initialTree, AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                    Result.FOLDER_UNAVAILABLE);
        }
        try {
            verifyTreeAvailable(treeUri);
        } catch (TreeUnavailableException | SecurityException | IllegalArgumentException ignored) {
            return fail(initialTree, AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                    Result.FOLDER_UNAVAILABLE);
        } catch (IOException | RuntimeException ignored) {
            return fail(initialTree, AutomaticBackupFailure.WRITE_FAILED,
                    Result.WRITE_FAILED);
        }

        // The same timestamp is passed to loadAt for the snapshot and recorded with a success.
        long checkedAt = System.currentTimeMillis();
        List<Snapshot> snapshots;
        try {
            // Listed before the ledger is read so that the skip check can confirm the last
            // recorded document is still among the managed files.
            snapshots = listAutomaticSnapshots(treeUri);
        } catch (SecurityException | IllegalArgumentException ignored) {
            return fail(initialTree, AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                    Result.FOLDER_UNAVAILABLE);
        } catch (IOException ignored) {
            return fail(initialTree, AutomaticBackupFailure.WRITE_FAILED,
                    Result.WRITE_FAILED);
        }

        try {
            BackupSerializer serializer = new BackupSerializer();
            BackupDocument document = new CurrentLedgerSafetySnapshot(
                    database,
                    businessSettingsStore,
                    appVersion
            ).loadAt(checkedAt);
            String fingerprint = serializer.calculatePayloadSha256At(
                    document,
                    FINGERPRINT_CREATED_AT
            );
            String lastDocumentId = initialSettings.lastSuccessfulDocumentId;
            // Skipping needs both the stored fingerprint and document id to match a listed file
            // and that file to read back with the same fingerprint; otherwise a new file is
            // written even for an unchanged ledger.
            if (shouldSkipUnchanged(
                    forceWrite,
                    fingerprint,
                    initialSettings.lastSuccessfulContentFingerprint,
                    lastDocumentId,
                    documentIds(snapshots))
                    && matchesCurrentSnapshot(
                    treeUri, lastDocumentId, fingerprint, serializer)) {
                // Even when skipping, a pending retention failure or more than seven snapshots
                // triggers pruning around the last verified document.
                if (requiresRetentionRetry(initialSettings.lastFailure)
                        || snapshots.size() > RETAINED_SNAPSHOTS) {
                    try {
                        pruneSnapshots(treeUri, snapshots, lastDocumentId);
                    } catch (IOException | RuntimeException ignored) {
                        return fail(initialTree, AutomaticBackupFailure.RETENTION_FAILED,
                                Result.RETENTION_FAILED);
                    }
                }
                // An unchanged, verified snapshot clears a previously recorded failure.
                if (initialSettings.lastFailure != AutomaticBackupFailure.NONE) {
                    settingsStore.updateForFolder(initialTree, settingsStore::clearFailure);
                }
                return Result.SKIPPED_UNCHANGED;
            }

            // Success is recorded only after the file has been read back, compared and published
            // under its final name.
            String documentId = writeVerifiedBackup(treeUri, document, serializer);
            if (!settingsStore.updateForFolder(
                    initialTree,
                    () -> settingsStore.recordSuccess(
                            fingerprint, documentId, checkedAt))) {
                return Result.SAVED_IN_PREVIOUS_FOLDER;
            }
            try {
                // The folder is listed again so the newly published document is included and
                // counts toward the seven kept.
                pruneSnapshots(treeUri, listAutomaticSnapshots(treeUri), documentId);
            } catch (IOException | RuntimeException ignored) {
                // The current backup was fully verified, but automatic cleanup is incomplete.
                return fail(initialTree, AutomaticBackupFailure.RETENTION_FAILED,
                        Result.RETENTION_FAILED);
            }
            return Result.SUCCESS;
        } catch (SecurityException ignored) {
            return fail(initialTree, AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                    Result.FOLDER_UNAVAILABLE);
        } catch (IOException | RuntimeException ignored) {
            return fail(initialTree, AutomaticBackupFailure.WRITE_FAILED,
                    Result.WRITE_FAILED);
        }
    }

    private boolean matchesCurrentSnapshot(
            Uri treeUri,
            String documentId,
            String currentFingerprint,
            BackupSerializer serializer
    ) {
        // Reads the previously recorded document and recomputes its fingerprint the same way as
        // for the live ledger.
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        try {
            BackupDocument current = readRecoverableBackup(documentUri, serializer);
            return currentFingerprint.equals(serializer.calculatePayloadSha256At(
                    current,
                    FINGERPRINT_CREATED_AT));
        } catch (IOException | BackupValidationException | RestoreValidationException ignored) {
            // A missing or damaged previous file is exactly why a fresh verified snapshot
            // is needed, even if the ledger has not changed.
            return false;
        }
    }

    /**
     * Writes to a uniquely named .partial document, checks that the hash read back equals the hash
     * the writer returned, then renames it to the final backup name and returns the new document
     * id. A failure at any step, including a null from create or rename, deletes the staging
     * document and rethrows.
     */
    private String writeVerifiedBackup(
            Uri treeUri,
            BackupDocument document,
            BackupSerializer serializer
    ) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri targetTreeDocument = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        Uri stagingDocument = DocumentsContract.createDocument(
                resolver,
                targetTreeDocument,
                STAGING_MIME_TYPE,
                "sabt-it-backup-" + UUID.randomUUID() + ".partial");
        if (stagingDocument == null) {
            throw new FileNotFoundException("Backup provider did not create a staging document.");
        }
        try {
            String writtenHash;
            // The output stream is closed before the readback, so the reader reopens a finished
            // file.
            try (OutputStream output = resolver.openOutputStream(stagingDocument, "w")) {
                writtenHash = new BackupWriter(serializer).write(document, output);
            }
            BackupDocument readBack = readRecoverableBackup(stagingDocument, serializer);
            if (!writtenHash.equals(readBack.integrity.payloadSha256)) {
                throw new IOException("Backup readback differs from the saved ledger snapshot.");
            }
            Uri finalDocument = DocumentsContract.renameDocument(
                    resolver,
                    stagingDocument,
                    BackupFileNames.localSuggestedName(document.exportedAtEpochMillis));
            if (finalDocument == null) {
                throw new IOException("Backup provider did not publish the verified document.");
            }
            return DocumentsContract.getDocumentId(finalDocument);
        } catch (Throwable failure) {
            // Only an unpublished staging document is removed.
            deleteQuietly(stagingDocument);
            throw failure;
        }
    }

    private BackupDocument readRecoverableBackup(
            Uri documentUri,
            BackupSerializer serializer
    ) throws IOException {
        try (InputStream input = context.getContentResolver()
                .openInputStream(documentUri)) {
            // Validation exceptions from the reader propagate: matchesCurrentSnapshot turns them
            // into a mismatch, while during a write they end it and run records WRITE_FAILED.
            return new RestorePreparationService(new BackupReader(serializer))
                    .readRecoverable(input);
        }
    }

    /**
     * Requires a persisted grant on exactly this tree URI with both read and write; a read-only
     * grant or a grant on another URI does not count.
     */
    private boolean hasPersistedTreePermission(Uri treeUri) {
        for (UriPermission permission : context.getContentResolver()
                .getPersistedUriPermissions()) {
            if (treeUri.equals(permission.getUri())
                    && permission.isReadPermission()
                    && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries the root document id of the tree: a null cursor throws IOException, while an empty
     * cursor or a null id throws TreeUnavailableException, which run maps to FOLDER_UNAVAILABLE.
     */
    private void verifyTreeAvailable(Uri treeUri) throws IOException {
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID};
        try (Cursor cursor = context.getContentResolver().query(
                documentUri,
                projection,
                null,
                null,
                null)) {
            if (cursor == null) {
                throw new IOException("Backup folder provider is temporarily unavailable.");
            }
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new TreeUnavailableException();
            }
        }
    }

    /**
     * Returns only direct children of the tree root whose names fit the managed pattern and that
     * are not directories; a null last-modified value becomes 0, so such files sort first and are
     * pruned first.
     */
    private List<Snapshot> listAutomaticSnapshots(Uri treeUri) throws IOException {
        List<Snapshot> result = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        try (Cursor cursor = context.getContentResolver().query(
                childrenUri,
                projection,
                null,
                null,
                null)) {
            if (cursor == null) {
                throw new IOException("Backup folder could not be listed.");
            }
            int columnDocumentId = cursor.getColumnIndexOrThrow(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int columnDisplayName = cursor.getColumnIndexOrThrow(
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            int columnLastModified = cursor.getColumnIndexOrThrow(
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            int columnMimeType = cursor.getColumnIndexOrThrow(
                    DocumentsContract.Document.COLUMN_MIME_TYPE);
            while (cursor.moveToNext()) {
                String displayName = cursor.getString(columnDisplayName);
                if (isManagedSnapshotName(displayName)
                        && !DocumentsContract.Document.MIME_TYPE_DIR.equals(
                        cursor.getString(columnMimeType))) {
                    result.add(new Snapshot(
                            cursor.getString(columnDocumentId),
                            displayName,
                            cursor.isNull(columnLastModified)
                                    ? 0 : cursor.getLong(columnLastModified)));
                }
            }
        }
        return result;
    }

    /**
     * Null-safe; for example a staging name such as sabt-it-backup-x.partial does not match.
     */
    static boolean isManagedSnapshotName(String displayName) {
        return displayName != null && MANAGED_SNAPSHOT_NAME.matcher(displayName).matches();
    }

    static boolean requiresRetentionRetry(AutomaticBackupFailure lastFailure) {
        return lastFailure == AutomaticBackupFailure.RETENTION_FAILED;
    }

    /**
     * All conditions must hold: not forced, an equal non-null fingerprint, a non-empty recorded
     * document id, and that id among the listed managed files. Settings turn a missing id into an
     * empty string, which is why emptiness is checked.
     */
    static boolean shouldSkipUnchanged(
            boolean forceWrite,
            String currentFingerprint,
            String lastFingerprint,
            String lastDocumentId,
            List<String> managedDocumentIds) {
        return !forceWrite
                && currentFingerprint != null
                && currentFingerprint.equals(lastFingerprint)
                && lastDocumentId != null
                && !lastDocumentId.isEmpty()
                && managedDocumentIds.contains(lastDocumentId);
    }

    private List<String> documentIds(List<Snapshot> snapshots) {
        List<String> documentIds = new ArrayList<>(snapshots.size());
        for (Snapshot snapshot : snapshots) {
            documentIds.add(snapshot.documentId);
        }
        return documentIds;
    }

    private void pruneSnapshots(
            Uri treeUri,
            List<Snapshot> snapshots,
            String verifiedDocumentId
    ) throws IOException {
        // The verified id must be in the list so that it counts among the seven kept; otherwise
        // seven other files would survive alongside it.
        if (!documentIds(snapshots).contains(verifiedDocumentId)) {
            throw new IOException("Verified backup is missing from the managed folder.");
        }
        // Oldest first by last-modified time, then by display name so that equal times still give
        // a stable order.
        Collections.sort(snapshots, (first, second) -> {
            int modified = Long.compare(first.lastModified, second.lastModified);
            if (modified != 0) {
                return modified;
            }
            return first.displayName.compareTo(second.displayName);
        });
        // Example: nine snapshots give a deletion count of two, so the two oldest files other than
        // the verified one are removed; with seven or fewer nothing is deleted.
        int deletionCount = snapshots.size() - RETAINED_SNAPSHOTS;
        for (Snapshot snapshot : snapshots) {
            if (deletionCount <= 0) {
                break;
            }
            if (snapshot.documentId.equals(verifiedDocumentId)) {
                // Never remove the file whose readback has just been verified.
                continue;
            }
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri,
                    snapshot.documentId);
            if (!DocumentsContract.deleteDocument(
                    context.getContentResolver(),
                    documentUri)) {
                // A false result stops pruning at once; files already deleted stay deleted, and
                // the caller records RETENTION_FAILED so a later run prunes again.
                throw new IOException("An old backup could not be removed.");
            }
            deletionCount--;
        }
    }

    private void deleteQuietly(Uri documentUri) {
        try {
            DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
        } catch (IOException | RuntimeException ignored) {
            // The original failure is more important than cleanup of a staging document.
        }
    }

    /**
     * Records the failure through updateForFolder keyed by the tree loaded at the start, and
     * returns the given result whether or not the store accepted the update.
     */
    private Result fail(String expectedTree, AutomaticBackupFailure failure, Result result) {
        settingsStore.updateForFolder(
                expectedTree,
                () -> settingsStore.recordFailure(failure, System.currentTimeMillis()));
        return result;
    }

    /**
     * Thrown when the root document is not found, letting run tell a missing folder apart from a
     * provider that returned no cursor.
     */
    private static final class TreeUnavailableException extends RuntimeException {
    }

    /**
     * One listed managed file; lastModified is 0 when the provider gives no value.
     */
    private static final class Snapshot {
        final String documentId;
        final String displayName;
        final long lastModified;

        Snapshot(String documentId, String displayName, long lastModified) {
            this.documentId = documentId;
            this.displayName = displayName;
            this.lastModified = lastModified;
        }
    }
}
