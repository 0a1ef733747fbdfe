/*
 * Posts a sale at most once per client request ID. It does this by recording the posted sale's ID
 * under that request in a submission table, inside the same database transaction as the sale
 * insert.
 */
package ir.evrario.data.local;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.entity.SaleSubmissionEntity;

import java.util.List;

public final class SaleSubmission {
    private final AppDatabase database;

    public SaleSubmission(AppDatabase database) { this.database = database; }

    public Long findSale(String clientRequestId) {
        SaleSubmissionEntity existing = database.saleSubmissionDao().find(clientRequestId);
        if (existing == null) return null;
        // A row whose sale ID is null is reported by throwing SaleReplaced. This lets callers tell
        // it apart from an unknown request, which returns null.
        if (existing.saleId == null) throw new SaleReplaced();
        return existing.saleId;
    }

    public long post(String clientRequestId, CustomerEntity freshCustomer,
            SaleEntity sale, List<SaleItemEntity> items, PaymentEntity terminalPayment) {
        if (clientRequestId == null || clientRequestId.isEmpty()) {
            throw new IllegalArgumentException("A request ID is required.");
        }
        // The lookup and the insert share one transaction, so a repeated request returns the first
        // sale's ID instead of posting again. SaleReplaced thrown by the lookup propagates out of
        // this call.
        return database.runInTransaction(() -> {
            Long alreadyPosted = findSale(clientRequestId);
            if (alreadyPosted != null) return alreadyPosted;
            long saleId = database.saleDao().insertSaleWithItemsAndPayment(
                    freshCustomer, sale, items, terminalPayment);
            database.saleSubmissionDao().insert(
                    new SaleSubmissionEntity(clientRequestId, saleId));
            return saleId;
        });
    }

    public static final class SaleReplaced extends IllegalStateException { }
}
