/*
 * Stores and reads payments. insertReceipt checks the receipt method, inserts the row, and then
 * rechecks the customer's opening-balance ledger with the new payment included.
 */
package ir.evrario.data.local.dao;

import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.projection.GlobalPaymentHistoryProjection;
import ir.evrario.domain.payment.ReceiptMethod;

import java.util.List;

public interface PaymentDao {
    long insert(PaymentEntity payment);

    List<PaymentEntity> getByCustomerId(long customerId);

    List<PaymentEntity> getBySaleId(long saleId);

    List<GlobalPaymentHistoryProjection> getGlobalHistoryRows();

    PaymentEntity getById(long paymentId);

    long getTotalPaymentsForCustomer(long customerId);

    long getTotalPaymentsForSale(long saleId);

    long getOpeningBalance(long customerId);

    List<SaleEntity> getCustomerSales(long customerId);

    default long insertReceipt(PaymentEntity payment) {
        ReceiptMethod.requireSupported(payment.paymentMethod);
        // The insert comes before the check, so getByCustomerId already returns the new row. A
        // failed check throws after the insert, and the id is not returned.
        long id = insert(payment);
        long opening = getOpeningBalance(payment.customerId);
        // A zero opening balance skips the ledger check.
        if (opening != 0) {
            OpeningBalanceLedger.validate(
                    opening, getCustomerSales(payment.customerId), getByCustomerId(payment.customerId));
        }
        return id;
    }
}
