/*
 * Checks a parsed backup before it is used. validate rejects a document with the wrong format
 * marker or version, missing sections or seller fields, counts that disagree with the arrays, or
 * records that are malformed, duplicated, dangling, or that carry fields newer than the stated
 * database version. validateIntegrity separately compares the stored SHA-256 payload digest with
 * one the caller computed. Each failure throws BackupValidationException through one of the three
 * fail helpers, and failIntegrity and failUnsupported also pass their own reason; on success
 * nothing is returned.
 */
package ir.evrario.backup;

import ir.evrario.domain.customer.OpeningBalance;
import ir.evrario.domain.payment.ReceiptMethod;
import ir.evrario.domain.sale.CancellationReason;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BackupValidator {
    private BackupValidator() {
    }

    /**
     * Checks run from the envelope inward and stop at the first failure. Each null test relies on
     * fail throwing, so later lines, such as the section dereferences, never see a null document
     * or section.
     */
    public static void validate(BackupDocument document) {
        if (document == null) fail("Backup document is missing.");
        if (!"sabt-it-backup".equals(document.format)) failUnsupported("Unsupported backup format.");
        if (document.formatVersion != 1) {
            failUnsupported("Unsupported backup format version.");
        }
        if (document.appVersion == null || document.appVersion.trim().isEmpty()) {
            fail("App version is missing.");
        }
        if (document.databaseVersion <= 0) fail("Database version is invalid.");
        if (!"RIAL".equals(document.currency)) {
            fail("Backup currency must be RIAL.");
        }
        if (document.counts == null || document.sellerSettings == null || document.customers == null
                || document.sales == null || document.saleItems == null || document.payments == null) {
            fail("Backup sections are incomplete.");
        }
        if (document.sellerSettings.sellerName == null || document.sellerSettings.sellerPhone == null) {
            fail("Seller settings are incomplete.");
        }
        // The address must be present even in old backups, and below database version 6 it must
        // also be empty. A version 5 backup with an empty address passes, while one with any text
        // fails.
        if (document.sellerSettings.sellerAddress == null || document.databaseVersion < 6
                && !document.sellerSettings.sellerAddress.isEmpty()) {
            fail("Address metadata is invalid for backup version");
        }
        validateCounts(document);
        validateRelationships(document);
    }

    /**
     * The stored digest must be exactly 64 lowercase hex characters. The match against
     * calculatedChecksum is exact and case sensitive, so the caller's digest must also be
     * lowercase hex; a null calculatedChecksum simply fails the match.
     */
    public static void validateIntegrity(BackupDocument document, String calculatedChecksum) {
        if (document.integrity == null
                || !"SHA-256".equals(document.integrity.algorithm)
                || document.integrity.payloadSha256 == null
                || !document.integrity.payloadSha256.matches("[0-9a-f]{64}")) {
            failIntegrity("Backup integrity metadata is invalid.");
        }
        if (!document.integrity.payloadSha256.equals(calculatedChecksum)) {
            failIntegrity("Backup checksum does not match its payload.");
        }
    }

    /**
     * Negative counts are rejected first, with their own message. For example, counts.sales of 3
     * with 2 serialized sales fails the second test.
     */
    private static void validateCounts(BackupDocument document) {
        if (document.counts.customers < 0
                || document.counts.sales < 0
                || document.counts.saleItems < 0
                || document.counts.payments < 0) {
            fail("Backup record counts must not be negative.");
        }
        if (document.counts.customers != document.customers.size()
                || document.counts.sales != document.sales.size()
                || document.counts.saleItems != document.saleItems.size()
                || document.counts.payments != document.payments.size()) {
            fail("Backup record counts do not match serialized arrays.");
        }
    }

    /**
     * Sections are walked in dependency order. Customer IDs are collected first so that sales and
     * payments can be checked against them. Each sale is then mapped to its customer, so items can
     * find their sale and payments can be matched to both.
     */
    private static void validateRelationships(BackupDocument document) {
        Set<Long> customerIds = new HashSet<>();
        for (BackupDocument.Customer customer : document.customers) {
            if (customer == null || customer.id <= 0 || customer.customerCode == null
                    || customer.name == null) {
                fail("Customer record is invalid.");
            }
            // Before database version 8, a customer must have no address, an opening balance of
            // exactly 0 and no opening time.
            if (document.databaseVersion < 8
                    && (customer.address != null || customer.openingBalanceRial != 0
                    || customer.openingRecordedAt != null)) {
                fail("Customer carry-in metadata requires database8");
            }
            // OpeningBalance.validate signals a bad balance and time pair by throwing, and both
            // exception types become one validation failure.
            try { OpeningBalance.validate(customer.openingBalanceRial, customer.openingRecordedAt); }
            catch (IllegalArgumentException | ArithmeticException invalid) {
                fail("Customer carry-in metadata is invalid.");
            }
            // add returns false for an ID already seen, which catches a duplicate after the
            // record's own checks have passed.
            if (!customerIds.add(customer.id)) fail("Duplicate customer ID.");
        }

        // Its keys double as the set of known sale IDs for the sale-item pass.
        Map<Long, Long> customerIdBySaleId = new HashMap<>();
        for (BackupDocument.Sale sale : document.sales) {
            if (sale == null || sale.id <= 0 || sale.invoiceNumber == null) {
                fail("Sale record is invalid.");
            }
            // A discount is never negative, and before version 9 it must be exactly 0.
            if (sale.invoiceDiscountRial < 0
                    || document.databaseVersion < 9 && sale.invoiceDiscountRial != 0) {
                fail("Invoice discount is invalid for the backup database version.");
            }
            if (sale.cancellationReason != null) {
                // A reason needs version 7 or later and a cancellation time.
                if (document.databaseVersion < 7 || sale.cancelledAt == null) {
                    fail("Invalid cancellation reason metadata");
                }
                String normalizedReason = null;
                try { normalizedReason = CancellationReason.normalize(sale.cancellationReason); }
                catch (IllegalArgumentException invalid) {
                    fail("Invalid cancellation reason length");
                }
                // The stored reason must already be in normalized form. normalize must accept it
                // and return an equal string, or the backup fails even though normalization itself
                // succeeded.
                if (!sale.cancellationReason.equals(normalizedReason)) {
                    fail("Invalid cancellation reason normalization");
                }
            }
            // Checked for every sale, with or without a reason, so a cancellation time of 0 or
            // less is rejected.
            if (sale.cancelledAt != null && sale.cancelledAt <= 0) {
                fail("Sale cancellation timestamp is invalid.");
            }
            if (!customerIds.contains(sale.customerId)) fail("Sale references a missing customer.");
            // put returns the previous customer when a sale ID repeats, which marks the duplicate.
            if (customerIdBySaleId.put(sale.id, sale.customerId) != null) {
                fail("Duplicate sale ID.");
            }
        }

        Set<Long> saleItemIds = new HashSet<>();
        for (BackupDocument.SaleItem item : document.saleItems) {
            if (item == null || item.id <= 0 || item.description == null) {
                fail("Sale item record is invalid.");
            }
            if (!customerIdBySaleId.containsKey(item.saleId)) {
                fail("Sale item references a missing sale.");
            }
            if (!saleItemIds.add(item.id)) fail("Duplicate sale item ID.");
        }

        Set<Long> paymentIds = new HashSet<>();
        for (BackupDocument.Payment payment : document.payments) {
            // The receipt method is checked before the null test, hence the payment != null guard.
            // Before version 6 the method must be null.
            if (payment != null && (!ReceiptMethod.isSupported(payment.paymentMethod)
                    || document.databaseVersion < 6 && payment.paymentMethod != null)) {
                fail("Invalid receipt method metadata");
            }
            if (payment == null || payment.id <= 0) fail("Payment record is invalid.");
            if (!customerIds.contains(payment.customerId)) {
                fail("Payment references a missing customer.");
            }
            // A sale-linked payment must name the same customer as its sale. fail throws when the
            // sale is unknown, so the unboxing below never sees null.
            if (payment.saleId != null) {
                Long mappedCustomerId = customerIdBySaleId.get(payment.saleId);
                if (mappedCustomerId == null) fail("Payment references a missing sale.");
                if (mappedCustomerId.longValue() != payment.customerId) {
                    fail("Sale-linked payment references a different customer.");
                }
            }
            if (!paymentIds.add(payment.id)) fail("Duplicate payment ID.");
        }
    }

    /**
     * Always throws. Callers depend on this to stop before they dereference a value they have just
     * rejected.
     */
    private static void fail(String message) {
        throw new BackupValidationException(message);
    }

    private static void failIntegrity(String message) {
        throw new BackupValidationException(
                BackupValidationException.Reason.INVALID_INTEGRITY, message);
    }

    private static void failUnsupported(String message) {
        throw new BackupValidationException(
                BackupValidationException.Reason.UNSUPPORTED_FORMAT, message);
    }
}
