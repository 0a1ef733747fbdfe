package ir.evrario.restore;

import ir.evrario.backup.BackupDocument;

import java.util.HashSet;
import java.util.Set;

/** Restore rules that BackupValidator leaves to the restore. */
final class RestoreDocumentValidator {
    private RestoreDocumentValidator() {
    }

    /**
     * Customer codes must be unique: customers.customer_code has a unique index, and a duplicate
     * would otherwise abort the ledger replacement only after the safety copy was made.
     */
    static void validate(BackupDocument document) {
        if (document == null || document.customers == null) {
            throw new RestoreValidationException(RestoreValidationException.Error.INVALID_DOCUMENT,
                    "Backup document is missing.");
        }
        Set<String> codes = new HashSet<>();
        for (BackupDocument.Customer customer : document.customers) {
            if (customer != null && customer.customerCode != null
                    && !codes.add(customer.customerCode)) {
                throw new RestoreValidationException(
                        RestoreValidationException.Error.INVALID_DOCUMENT,
                        "Duplicate customer code.");
            }
        }
    }
}
