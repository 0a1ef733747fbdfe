/*
 * Wraps a backup document that passed compatibility and content checks and exposes its metadata
 * and record counts as a summary. `create` is the only way to build one. `revalidateAndMap`
 * repeats those checks, adds schema and checksum validation, and only then maps the same document
 * to a restore payload.
 */
package ir.evrario.restore;

import ir.evrario.backup.BackupDocument;
import ir.evrario.backup.BackupSerializer;
import ir.evrario.backup.BackupValidator;

/** Validated backup document together with its summary values. */
public final class PreparedRestore {
    public final long exportedAtEpochMillis;
    public final String appVersion;
    public final int databaseVersion;
    public final int customerCount;
    public final int saleCount;
    public final int saleItemCount;
    public final int paymentCount;
    private final BackupDocument document;

    private PreparedRestore(BackupDocument source) {
        document = source;
        // Summary values are read once at construction, after `create` has validated the source.
        exportedAtEpochMillis = source.exportedAtEpochMillis;
        appVersion = source.appVersion;
        databaseVersion = source.databaseVersion;
        customerCount = source.counts.customers;
        saleCount = source.counts.sales;
        saleItemCount = source.counts.saleItems;
        paymentCount = source.counts.payments;
    }

    static PreparedRestore create(BackupDocument source) {
        validate(source);
        return new PreparedRestore(source);
    }

    static void validate(BackupDocument source) {
        BackupCompatibilityPolicy.validate(source);
        RestoreDocumentValidator.validate(source);
    }

    /** Validates the document again, including its checksum, and maps it to a restore payload. */
    RestorePayload revalidateAndMap() {
        // The checksum check is given a SHA-256 freshly calculated over this document's payload.
        BackupValidator.validate(document);
        BackupValidator.validateIntegrity(document,
                new BackupSerializer().calculatePayloadSha256(document));
        BackupCompatibilityPolicy.validate(document);
        RestoreDocumentValidator.validate(document);
        // Mapping happens only after all four checks pass; any failure throws before a payload
        // exists.
        return RestoreMapper.map(document);
    }
}
