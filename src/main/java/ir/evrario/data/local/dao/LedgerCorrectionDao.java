/*
 * Applies corrections to stored sales and payments: editing a sale's customer, date, items and
 * discount, cancelling a sale, and editing a payment. The default methods are built on the
 * abstract data-access methods: each one reads the record, checks it, and fails with a
 * CorrectionException that carries an Error code. It then recomputes the sale total and the stored
 * balance snapshot and writes the rows. Last, it rechecks the opening-balance ledger of each
 * customer whose history changed. Update times pass through monotonicTimestamp, and a balance
 * snapshot that was already partly null is stored as null again.
 */
package ir.evrario.data.local.dao;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.domain.customer.OpeningBalance;
import ir.evrario.domain.payment.ReceiptMethod;
import ir.evrario.domain.sale.CancellationReason;
import ir.evrario.domain.sale.SaleMoneyCalculator;

import java.util.List;

public interface LedgerCorrectionDao {
    SaleEntity getSale(long saleId);

    PaymentEntity getPayment(long paymentId);

    long getOpeningBalance(long customerId);

    List<SaleEntity> getCustomerSales(long customerId);

    List<PaymentEntity> getCustomerPayments(long customerId);

    long getPaymentsExcludingSale(long customerId, long saleId);

    /**
     * Together with getPaymentsExcludingSale, this gives the totals that editSale passes to
     * calculateBalanceSnapshot when a sale moves to another customer.
     */
    long getActiveSalesExcluding(long customerId, long saleId);

    long getLinkedPaymentTotal(long saleId);

    /**
     * editPayment adds the new amount to this total to check the sale's full paid sum, so the
     * edited payment's old amount is left out.
     */
    long getOtherLinkedPaymentTotal(long saleId, long paymentId);

    /**
     * editSale calls this after the sale row is updated, so the payments linked to the sale follow
     * it to the selected customer with the same timestamp.
     */
    void moveLinkedPayments(long saleId, long newCustomerId, long updatedAt);

    long insertCustomer(CustomerEntity customer);

    int updateSale(SaleEntity sale);

    int updatePayment(PaymentEntity payment);

    void deleteItems(long saleId);

    void insertItems(List<SaleItemEntity> items);

    enum Error {
        SALE_NOT_FOUND,
        PAYMENT_NOT_FOUND,
        SALE_CANCELLED,
        EMPTY_SALE,
        CUSTOMER_REQUIRED,
        INVALID_ITEM,
        INVALID_PAYMENT,
        PAYMENT_EXCEEDS_SALE
    }

    /**
     * The message is the error's name, and callers read the public error field. The constructors
     * have no modifier, so only code in this package can create one.
     */
    final class CorrectionException extends IllegalArgumentException {
        public final Error error;

        CorrectionException(Error error) {
            super(error.name());
            this.error = error;
        }

        CorrectionException(Error error, Throwable cause) {
            super(error.name(), cause);
            this.error = error;
        }
    }

    // Never moves a record's timestamp backwards relative to its existing times.
    static long monotonicTimestamp(long requestedAt, long createdAt, long updatedAt) {
        // Example: requested 100, created 150 and updated 200 gives 200.
        return Math.max(requestedAt, Math.max(createdAt, updatedAt));
    }

    /**
     * Computes previous + (saleTotal − linkedPayments). An overflow in either step becomes
     * INVALID_PAYMENT. Example: previous 500, total 1,000 and paid 300 gives 1,200.
     */
    static long correctedBalanceAfterSale(
            long previousBalanceRial, long saleTotalRial, long linkedPaymentsRial) {
        try {
            return Math.addExact(previousBalanceRial, Math.subtractExact(saleTotalRial, linkedPaymentsRial));
        } catch (ArithmeticException e) {
            throw new CorrectionException(Error.INVALID_PAYMENT, e);
        }
    }

    default void validateOpeningLedger(long customerId) {
        long opening = getOpeningBalance(customerId);
        // A zero opening balance skips the check, so the customer's sales and payments are loaded
        // only when there is a nonzero opening.
        if (opening != 0) {
            OpeningBalanceLedger.validate(
                    opening,
                    getCustomerSales(customerId),
                    getCustomerPayments(customerId));
        }
    }

    /**
     * All checks on the sale, the items and the linked payments run before the sale row is
     * written. A new customer, however, is inserted before the items are checked.
     */
    default void editSale(long saleId, long selectedCustomerId, CustomerEntity newCustomer, long saleDate,
                          String note, List<SaleItemEntity> replacementItems, long updatedAt,
                          long invoiceDiscountRial) {
        SaleEntity sale = getSale(saleId);
        if (sale == null) throw new CorrectionException(Error.SALE_NOT_FOUND);
        if (sale.cancelledAt != null) throw new CorrectionException(Error.SALE_CANCELLED);
        if (replacementItems == null || replacementItems.isEmpty()) {
            throw new CorrectionException(Error.EMPTY_SALE);
        }
        // When a new customer is given, its opening balance is validated and it is inserted. The
        // generated id then replaces selectedCustomerId.
        if (newCustomer != null) {
            ir.evrario.domain.customer.OpeningBalance.validate(
                    newCustomer.openingBalanceRial, newCustomer.openingRecordedAt);
            newCustomer.id = insertCustomer(newCustomer);
            selectedCustomerId = newCustomer.id;
        }
        // Zero or negative ids mean no customer was chosen.
        if (selectedCustomerId <= 0) throw new CorrectionException(Error.CUSTOMER_REQUIRED);

        long itemsTotal = 0;
        for (SaleItemEntity item : replacementItems) {
            if (item.description == null || item.description.trim().isEmpty()) {
                throw new CorrectionException(Error.INVALID_ITEM);
            }
            // Each item gets id 0 and this sale's id, because the old item rows are deleted and
            // these are inserted in their place.
            item.id = 0;
            item.saleId = saleId;
            // The stored line amount is always recomputed from quantity and unit price, so any
            // amount passed in is overwritten.
            item.amountRial = ir.evrario.domain.sale.SaleMoneyCalculator
                    .calculateLineTotalRial(item.quantity, item.unitPriceRial);
            itemsTotal = SaleMoneyCalculator.addLineTotalRial(itemsTotal, item.amountRial);
        }
        long replacementTotal = SaleMoneyCalculator.invoiceTotalRial(itemsTotal, invoiceDiscountRial);
        // Payments already linked must fit into the new total. Example: 1,000 linked against a
        // replacement total of 800 throws PAYMENT_EXCEEDS_SALE.
        long paidAmount = getLinkedPaymentTotal(saleId);
        if (paidAmount > replacementTotal) {
            throw new CorrectionException(Error.PAYMENT_EXCEEDS_SALE);
        }

        long oldCustomerId = sale.customerId;
        long timestamp = monotonicTimestamp(updatedAt, sale.createdAt, sale.updatedAt);
        Long previous, after;
        // The balance snapshot is chosen in three cases: it stays null if either part was null; it
        // is kept and recomputed for the same customer; or it is rebuilt for a new customer.
        if (sale.previousBalanceRial == null || sale.balanceAfterSaleRial == null) {
            previous = null;
            after = null;
        } else if (oldCustomerId == selectedCustomerId) {
            // For the same customer the earlier balance is kept, and only the balance after the
            // sale changes with the new total and linked payments.
            previous = sale.previousBalanceRial;
            after = correctedBalanceAfterSale(
                    previous, replacementTotal, paidAmount);
        } else {
            // For a different customer the snapshot is rebuilt from that customer's opening
            // balance, their other active sales and their payments not linked to this sale.
            SaleMoneyCalculator.BalanceSnapshot snapshot = SaleMoneyCalculator.calculateBalanceSnapshot(
                    getOpeningBalance(selectedCustomerId),
                    getActiveSalesExcluding(selectedCustomerId, saleId),
                    getPaymentsExcludingSale(selectedCustomerId, saleId),
                    replacementTotal,
                    paidAmount);
            previous = snapshot.previousBalanceRial;
            after = snapshot.balanceAfterSaleRial;
        }

        sale.customerId = selectedCustomerId;
        sale.saleDate = saleDate;
        sale.invoiceDiscountRial = invoiceDiscountRial;
        sale.totalAmountRial = replacementTotal;
        sale.previousBalanceRial = previous;
        sale.balanceAfterSaleRial = after;
        sale.note = note;
        sale.updatedAt = timestamp;
        // Any row count other than one is treated as the sale being gone.
        if (updateSale(sale) != 1) throw new CorrectionException(Error.SALE_NOT_FOUND);
        moveLinkedPayments(saleId, selectedCustomerId, timestamp);
        deleteItems(saleId);
        insertItems(replacementItems);
        // Both customers are rechecked when the sale moved, since the old customer lost the sale
        // and the new one gained it.
        validateOpeningLedger(selectedCustomerId);
        if (oldCustomerId != selectedCustomerId) {
            validateOpeningLedger(oldCustomerId);
        }
    }

    default void cancelSale(long saleId, long updatedAt) {
        cancelSale(saleId, updatedAt, null);
    }

    default void cancelSale(long saleId, long updatedAt, String reason) {
        SaleEntity sale = getSale(saleId);
        if (sale == null) throw new CorrectionException(Error.SALE_NOT_FOUND);
        // Cancelling twice does nothing, so the first cancellation time and reason are kept.
        if (sale.cancelledAt != null) return;
        long timestamp = monotonicTimestamp(updatedAt, sale.createdAt, sale.updatedAt);
        sale.cancellationReason = CancellationReason.normalize(reason);
        sale.cancelledAt = timestamp;
        sale.updatedAt = timestamp;
        if (updateSale(sale) != 1) throw new CorrectionException(Error.SALE_NOT_FOUND);
        // The ledger is rechecked because the cancelled flag changes how this sale counts in
        // OpeningBalanceLedger.
        validateOpeningLedger(sale.customerId);
    }

    /**
     * Keeps the stored payment method by reading it first and delegating to the overload below.
     */
    default void editPayment(long paymentId, long amount, long paymentDate, String note,
                             long updatedAt) {
        PaymentEntity existing = getPayment(paymentId);
        editPayment(paymentId, amount, paymentDate, note,
                existing == null ? null : existing.paymentMethod, updatedAt);
    }

    default void editPayment(long paymentId, long amount, long paymentDate, String note,
                             String paymentMethod, long updatedAt) {
        // The method is checked before the payment is looked up.
        ReceiptMethod.requireSupported(paymentMethod);
        PaymentEntity payment = getPayment(paymentId);
        if (payment == null) throw new CorrectionException(Error.PAYMENT_NOT_FOUND);
        if (amount <= 0) throw new CorrectionException(Error.INVALID_PAYMENT);
        // A payment with no saleId stands alone. A saleId that points to no sale fails with
        // SALE_NOT_FOUND.
        SaleEntity sale = payment.saleId == null ? null : getSale(payment.saleId);
        if (payment.saleId != null && sale == null) {
            throw new CorrectionException(Error.SALE_NOT_FOUND);
        }
        // Only an active linked sale is checked and rebalanced. A cancelled sale's totals are left
        // as they are.
        if (sale != null && sale.cancelledAt == null) {
            long otherPaymentsTotal = getOtherLinkedPaymentTotal(sale.id, payment.id);
            long paymentsTotal;
            try {
                paymentsTotal = Math.addExact(otherPaymentsTotal, amount);
            } catch (ArithmeticException e) {
                throw new CorrectionException(Error.INVALID_PAYMENT, e);
            }
            // Example: other payments of 400 plus a new amount of 700 gives 1,100, which is more
            // than a sale total of 1,000, so the edit fails.
            if (paymentsTotal > sale.totalAmountRial) {
                throw new CorrectionException(Error.PAYMENT_EXCEEDS_SALE);
            }
            if (sale.previousBalanceRial == null || sale.balanceAfterSaleRial == null) {
                sale.previousBalanceRial = null;
                sale.balanceAfterSaleRial = null;
            } else {
                sale.balanceAfterSaleRial = correctedBalanceAfterSale(
                        sale.previousBalanceRial, sale.totalAmountRial, paymentsTotal);
            }
            sale.updatedAt = monotonicTimestamp(updatedAt, sale.createdAt, sale.updatedAt);
            if (updateSale(sale) != 1) throw new CorrectionException(Error.SALE_NOT_FOUND);
        }
        payment.amountRial = amount;
        payment.paymentDate = paymentDate;
        payment.note = note;
        payment.paymentMethod = paymentMethod;
        // The payment's own times decide its timestamp, apart from the sale's.
        payment.updatedAt = monotonicTimestamp(updatedAt, payment.createdAt, payment.updatedAt);
        if (updatePayment(payment) != 1) throw new CorrectionException(Error.PAYMENT_NOT_FOUND);
        // Only the payment's own customer is rechecked, since editing a payment never changes its
        // customer.
        validateOpeningLedger(payment.customerId);
    }
}
