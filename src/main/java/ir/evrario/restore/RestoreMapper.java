package ir.evrario.restore;

import ir.evrario.backup.BackupDocument;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.settings.BusinessSettings;

import java.util.ArrayList;
import java.util.List;

/** Turns a validated backup document into the entities the restore inserts. */
final class RestoreMapper {
    private RestoreMapper() {
    }

    /**
     * Ids are kept. Every backup id is positive, so the inserts' nullif(?, 0) stores them as
     * given and the references between sections stay valid.
     */
    static RestorePayload map(BackupDocument document) {
        List<CustomerEntity> customers = new ArrayList<>();
        for (BackupDocument.Customer source : document.customers) {
            CustomerEntity row = new CustomerEntity();
            row.id = source.id;
            row.customerCode = source.customerCode;
            row.name = source.name;
            row.phone = source.phone;
            row.address = source.address;
            row.note = source.note;
            row.openingBalanceRial = source.openingBalanceRial;
            row.openingRecordedAt = source.openingRecordedAt;
            row.createdAt = source.createdAt;
            row.updatedAt = source.updatedAt;
            customers.add(row);
        }
        List<SaleEntity> sales = new ArrayList<>();
        for (BackupDocument.Sale source : document.sales) {
            SaleEntity row = new SaleEntity();
            row.id = source.id;
            row.customerId = source.customerId;
            row.invoiceNumber = source.invoiceNumber;
            row.saleDate = source.saleDate;
            row.totalAmountRial = source.totalAmountRial;
            row.invoiceDiscountRial = source.invoiceDiscountRial;
            row.note = source.note;
            row.previousBalanceRial = source.previousBalanceRial;
            row.balanceAfterSaleRial = source.balanceAfterSaleRial;
            row.cancelledAt = source.cancelledAt;
            row.cancellationReason = source.cancellationReason;
            row.createdAt = source.createdAt;
            row.updatedAt = source.updatedAt;
            sales.add(row);
        }
        List<SaleItemEntity> saleItems = new ArrayList<>();
        for (BackupDocument.SaleItem source : document.saleItems) {
            SaleItemEntity row = new SaleItemEntity();
            row.id = source.id;
            row.saleId = source.saleId;
            row.description = source.description;
            row.amountRial = source.amountRial;
            row.quantity = source.quantity;
            row.unitPriceRial = source.unitPriceRial;
            row.createdAt = source.createdAt;
            row.updatedAt = source.updatedAt;
            saleItems.add(row);
        }
        List<PaymentEntity> payments = new ArrayList<>();
        for (BackupDocument.Payment source : document.payments) {
            PaymentEntity row = new PaymentEntity();
            row.id = source.id;
            row.customerId = source.customerId;
            row.saleId = source.saleId;
            row.amountRial = source.amountRial;
            row.paymentDate = source.paymentDate;
            row.paymentMethod = source.paymentMethod;
            row.note = source.note;
            row.createdAt = source.createdAt;
            row.updatedAt = source.updatedAt;
            payments.add(row);
        }
        return new RestorePayload(customers, sales, saleItems, payments,
                new BusinessSettings(document.sellerSettings.sellerName,
                        document.sellerSettings.sellerPhone,
                        document.sellerSettings.sellerAddress));
    }
}
