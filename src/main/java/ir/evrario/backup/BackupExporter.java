package ir.evrario.backup;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.relation.BackupSnapshot;
import ir.evrario.settings.BusinessSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Builds a backup document from the stored ledger rows and the business settings. */
public final class BackupExporter {
    private final Supplier<BackupSnapshot> source;
    private final String appVersion;
    private final int databaseVersion;

    public BackupExporter(Supplier<BackupSnapshot> source, String appVersion, int databaseVersion) {
        this.source = source;
        this.appVersion = appVersion;
        this.databaseVersion = databaseVersion;
    }

    /**
     * Rows keep their ids, so references between sections stay valid. No integrity is attached;
     * the writer computes and stores the checksum.
     */
    public BackupDocument createBackupDocument(BusinessSettings settings, long exportedAtEpochMillis) {
        BackupSnapshot snapshot = source.get();
        List<BackupDocument.Customer> customers = new ArrayList<>();
        for (CustomerEntity row : snapshot.customers) {
            customers.add(new BackupDocument.Customer(row.id, row.customerCode, row.name, row.phone,
                    row.note, row.createdAt, row.updatedAt, row.address, row.openingBalanceRial,
                    row.openingRecordedAt));
        }
        List<BackupDocument.Sale> sales = new ArrayList<>();
        for (SaleEntity row : snapshot.sales) {
            sales.add(new BackupDocument.Sale(row.id, row.customerId, row.invoiceNumber, row.saleDate,
                    row.totalAmountRial, row.previousBalanceRial, row.balanceAfterSaleRial,
                    row.cancelledAt, row.note, row.createdAt, row.updatedAt, row.cancellationReason,
                    row.invoiceDiscountRial));
        }
        List<BackupDocument.SaleItem> saleItems = new ArrayList<>();
        for (SaleItemEntity row : snapshot.saleItems) {
            saleItems.add(new BackupDocument.SaleItem(row.id, row.saleId, row.description,
                    row.quantity, row.unitPriceRial, row.amountRial, row.createdAt, row.updatedAt));
        }
        List<BackupDocument.Payment> payments = new ArrayList<>();
        for (PaymentEntity row : snapshot.payments) {
            payments.add(new BackupDocument.Payment(row.id, row.customerId, row.saleId,
                    row.amountRial, row.paymentDate, row.note, row.createdAt, row.updatedAt,
                    row.paymentMethod));
        }
        return new BackupDocument(
                "sabt-it-backup",
                1,
                appVersion,
                databaseVersion,
                exportedAtEpochMillis,
                "RIAL",
                new BackupDocument.Counts(customers.size(), sales.size(), saleItems.size(),
                        payments.size()),
                new BackupDocument.SellerSettings(settings.businessName, settings.sellerPhone,
                        settings.sellerAddress),
                customers,
                sales,
                saleItems,
                payments,
                null);
    }
}
