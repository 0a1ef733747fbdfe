/*
 * Immutable in-memory model of one backup: a header of format, versions, export time and currency,
 * row counts, seller settings, four lists of ledger rows and an optional integrity block. The
 * constructor copies each list into an unmodifiable list, so later changes to the caller's lists
 * do not show through. withIntegrity returns a new document whose only difference is the integrity
 * block. The nested record classes offer shorter constructors that chain to the full one and fill
 * the omitted fields with null, empty or zero defaults.
 */
package ir.evrario.backup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackupDocument {

    public final String format;
    public final int formatVersion;
    public final String appVersion;
    public final int databaseVersion;
    public final long exportedAtEpochMillis;
    public final String currency;
    /**
     * Stored as given; the constructor does not compare these counts with the sizes of the lists.
     */
    public final Counts counts;
    public final SellerSettings sellerSettings;
    public final List<Customer> customers;
    public final List<Sale> sales;
    public final List<SaleItem> saleItems;
    public final List<Payment> payments;
    /**
     * May be null; withIntegrity produces a copy that carries a value here.
     */
    public final Integrity integrity;

    public BackupDocument(
            @NonNull String format,
            int formatVersion,
            @NonNull String appVersion,
            int databaseVersion,
            long exportedAtEpochMillis,
            @NonNull String currency,
            @NonNull Counts counts,
            @NonNull SellerSettings sellerSettings,
            @NonNull List<Customer> customers,
            @NonNull List<Sale> sales,
            @NonNull List<SaleItem> saleItems,
            @NonNull List<Payment> payments,
            @Nullable Integrity integrity
    ) {
        this.format = format;
        this.formatVersion = formatVersion;
        this.appVersion = appVersion;
        this.databaseVersion = databaseVersion;
        this.exportedAtEpochMillis = exportedAtEpochMillis;
        this.currency = currency;
        this.counts = counts;
        this.sellerSettings = sellerSettings;
        // Each list is copied before wrapping, so the document does not share a mutable list with
        // the caller. A null list stays null despite the @NonNull annotation.
        this.customers = immutableCopy(customers);
        this.sales = immutableCopy(sales);
        this.saleItems = immutableCopy(saleItems);
        this.payments = immutableCopy(payments);
        this.integrity = integrity;
    }

    @NonNull
    public BackupDocument withIntegrity(@NonNull Integrity value) {
        return new BackupDocument(
                format,
                formatVersion,
                appVersion,
                databaseVersion,
                exportedAtEpochMillis,
                currency,
                counts,
                sellerSettings,
                customers,
                sales,
                saleItems,
                payments,
                value
        );
    }

    @Nullable
    private static <T> List<T> immutableCopy(@Nullable List<T> values) {
        // Null passes through unchanged rather than becoming an empty list.
        if (values == null) return null;
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Per-table row counts as plain ints, unrelated to the list fields by any check in this class.
     */
    public static final class Counts {
        public final int customers;
        public final int sales;
        public final int saleItems;
        public final int payments;

        public Counts(int customers, int sales, int saleItems, int payments) {
            this.customers = customers;
            this.sales = sales;
            this.saleItems = saleItems;
            this.payments = payments;
        }
    }

    /**
     * Field declaration order differs from constructor parameter order: the constructors take
     * name, phone, then address.
     */
    public static final class SellerSettings {
        public final String sellerAddress;
        public final String sellerName;
        public final String sellerPhone;

        public SellerSettings(@NonNull String sellerName, @NonNull String sellerPhone) {
            // The address defaults to the empty string, not null.
            this(sellerName, sellerPhone, "");
        }

        public SellerSettings(
                @NonNull String sellerName,
                @NonNull String sellerPhone,
                @NonNull String sellerAddress
        ) {
            this.sellerAddress = sellerAddress;
            this.sellerName = sellerName;
            this.sellerPhone = sellerPhone;
        }
    }

    /**
     * One customer row. The nullable fields stay null when not supplied, while openingBalanceRial
     * is a primitive long that defaults to zero.
     */
    public static final class Customer {
        public final long id;
        public final String customerCode;
        public final String name;
        @Nullable public final String phone;
        @Nullable public final String note;
        public final long createdAt;
        public final long updatedAt;
        @Nullable public final String address;
        public final long openingBalanceRial;
        @Nullable public final Long openingRecordedAt;

        public Customer(
                long id,
                @NonNull String customerCode,
                @NonNull String name,
                @Nullable String phone,
                @Nullable String note,
                long createdAt,
                long updatedAt
        ) {
            // The seven-argument form sets address to null, openingBalanceRial to 0 and
            // openingRecordedAt to null.
            this(id, customerCode, name, phone, note, createdAt, updatedAt, null, 0L, null);
        }

        public Customer(
                long id,
                @NonNull String customerCode,
                @NonNull String name,
                @Nullable String phone,
                @Nullable String note,
                long createdAt,
                long updatedAt,
                @Nullable String address,
                long openingBalanceRial,
                @Nullable Long openingRecordedAt
        ) {
            this.id = id;
            this.customerCode = customerCode;
            this.name = name;
            this.phone = phone;
            this.note = note;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.address = address;
            this.openingBalanceRial = openingBalanceRial;
            this.openingRecordedAt = openingRecordedAt;
        }
    }

    /**
     * One sale row. Four constructors chain 10 to 11 to 12 to 13 arguments. For example, the
     * ten-argument form yields cancelledAt null, cancellationReason null and invoiceDiscountRial
     * 0.
     */
    public static final class Sale {
        public final long id;
        public final long customerId;
        public final String invoiceNumber;
        public final long saleDate;
        public final long totalAmountRial;
        /**
         * Boxed Long, so a sale can carry no balance snapshot at all rather than a zero balance.
         */
        @Nullable public final Long previousBalanceRial;
        @Nullable public final Long balanceAfterSaleRial;
        @Nullable public final Long cancelledAt;
        @Nullable public final String note;
        public final long createdAt;
        public final long updatedAt;
        @Nullable public final String cancellationReason;
        public final long invoiceDiscountRial;

        public Sale(
                long id,
                long customerId,
                @NonNull String invoiceNumber,
                long saleDate,
                long totalAmountRial,
                @Nullable Long previousBalanceRial,
                @Nullable Long balanceAfterSaleRial,
                @Nullable String note,
                long createdAt,
                long updatedAt
        ) {
            // In the longer signatures cancelledAt comes before note, so null is inserted at that
            // position and note shifts one place right.
            this(
                    id,
                    customerId,
                    invoiceNumber,
                    saleDate,
                    totalAmountRial,
                    previousBalanceRial,
                    balanceAfterSaleRial,
                    null,
                    note,
                    createdAt,
                    updatedAt
            );
        }

        public Sale(
                long id,
                long customerId,
                @NonNull String invoiceNumber,
                long saleDate,
                long totalAmountRial,
                @Nullable Long previousBalanceRial,
                @Nullable Long balanceAfterSaleRial,
                @Nullable Long cancelledAt,
                @Nullable String note,
                long createdAt,
                long updatedAt
        ) {
            // Adds a null cancellationReason.
            this(
                    id,
                    customerId,
                    invoiceNumber,
                    saleDate,
                    totalAmountRial,
                    previousBalanceRial,
                    balanceAfterSaleRial,
                    cancelledAt,
                    note,
                    createdAt,
                    updatedAt,
                    null
            );
        }

        public Sale(
                long id,
                long customerId,
                @NonNull String invoiceNumber,
                long saleDate,
                long totalAmountRial,
                @Nullable Long previousBalanceRial,
                @Nullable Long balanceAfterSaleRial,
                @Nullable Long cancelledAt,
                @Nullable String note,
                long createdAt,
                long updatedAt,
                @Nullable String cancellationReason
        ) {
            // Adds a zero invoiceDiscountRial.
            this(
                    id,
                    customerId,
                    invoiceNumber,
                    saleDate,
                    totalAmountRial,
                    previousBalanceRial,
                    balanceAfterSaleRial,
                    cancelledAt,
                    note,
                    createdAt,
                    updatedAt,
                    cancellationReason,
                    0L
            );
        }

        public Sale(
                long id,
                long customerId,
                @NonNull String invoiceNumber,
                long saleDate,
                long totalAmountRial,
                @Nullable Long previousBalanceRial,
                @Nullable Long balanceAfterSaleRial,
                @Nullable Long cancelledAt,
                @Nullable String note,
                long createdAt,
                long updatedAt,
                @Nullable String cancellationReason,
                long invoiceDiscountRial
        ) {
            this.id = id;
            this.customerId = customerId;
            this.invoiceNumber = invoiceNumber;
            this.saleDate = saleDate;
            this.totalAmountRial = totalAmountRial;
            this.previousBalanceRial = previousBalanceRial;
            this.balanceAfterSaleRial = balanceAfterSaleRial;
            this.cancelledAt = cancelledAt;
            this.note = note;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.cancellationReason = cancellationReason;
            this.invoiceDiscountRial = invoiceDiscountRial;
        }
    }

    /**
     * One line of a sale, linked by saleId. The constructor stores amountRial as given and does
     * not derive or check it from quantity and unitPriceRial.
     */
    public static final class SaleItem {
        public final long id;
        public final long saleId;
        public final String description;
        public final long quantity;
        public final long unitPriceRial;
        public final long amountRial;
        public final long createdAt;
        public final long updatedAt;

        public SaleItem(
                long id,
                long saleId,
                @NonNull String description,
                long quantity,
                long unitPriceRial,
                long amountRial,
                long createdAt,
                long updatedAt
        ) {
            this.id = id;
            this.saleId = saleId;
            this.description = description;
            this.quantity = quantity;
            this.unitPriceRial = unitPriceRial;
            this.amountRial = amountRial;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * One payment row. saleId is a boxed Long, so a payment can be tied to a customer without a
     * sale.
     */
    public static final class Payment {
        public final long id;
        public final long customerId;
        @Nullable public final Long saleId;
        public final long amountRial;
        public final long paymentDate;
        @Nullable public final String note;
        public final long createdAt;
        public final long updatedAt;
        @Nullable public final String paymentMethod;

        public Payment(
                long id,
                long customerId,
                @Nullable Long saleId,
                long amountRial,
                long paymentDate,
                @Nullable String note,
                long createdAt,
                long updatedAt
        ) {
            // The eight-argument form leaves paymentMethod null.
            this(id, customerId, saleId, amountRial, paymentDate, note, createdAt, updatedAt, null);
        }

        public Payment(
                long id,
                long customerId,
                @Nullable Long saleId,
                long amountRial,
                long paymentDate,
                @Nullable String note,
                long createdAt,
                long updatedAt,
                @Nullable String paymentMethod
        ) {
            this.id = id;
            this.customerId = customerId;
            this.saleId = saleId;
            this.amountRial = amountRial;
            this.paymentDate = paymentDate;
            this.note = note;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.paymentMethod = paymentMethod;
        }
    }

    /**
     * Algorithm name and payload hash held as plain strings; this class does not compute or
     * validate either one.
     */
    public static final class Integrity {
        public final String algorithm;
        public final String payloadSha256;

        public Integrity(@NonNull String algorithm, @NonNull String payloadSha256) {
            this.algorithm = algorithm;
            this.payloadSha256 = payloadSha256;
        }
    }
}
