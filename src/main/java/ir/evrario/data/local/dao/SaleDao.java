/*
 * Declares the sale, item, payment and customer queries, plus a default method that records one
 * sale. That method optionally inserts a new customer first. It then prices and sums the items,
 * derives the invoice total and a balance snapshot from the customer's earlier totals, and inserts
 * the sale, its items and an optional payment. It checks the opening balance last.
 */
package ir.evrario.data.local.dao;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.projection.GlobalSaleHistoryProjection;
import ir.evrario.data.local.relation.SaleWithItems;

import java.util.List;

public interface SaleDao {
    long insert(SaleEntity sale);

    List<Long> insertItems(List<SaleItemEntity> items);

    long insertPayment(PaymentEntity payment);

    long insertCustomer(CustomerEntity customer);

    SaleEntity getById(long id);

    SaleWithItems getSaleWithItemsById(long id);

    List<SaleEntity> getByCustomerId(long customerId);

    List<GlobalSaleHistoryProjection> getGlobalHistoryRows();

    String getNextInvoiceNumber();

    long getOpeningBalance(long customerId);

    long getTotalSalesForCustomer(long customerId);

    long getTotalPaymentsForCustomer(long customerId);

    List<PaymentEntity> getCustomerPayments(long customerId);

    default long insertSaleWithItems(SaleEntity sale, List<SaleItemEntity> items) {
        // Records a sale with no new customer and no first payment.
        return insertSaleWithItemsAndPayment(null, sale, items, null);
    }

    default long insertSaleWithItemsAndPayment(
            CustomerEntity newCustomer,
            SaleEntity sale,
            List<SaleItemEntity> items,
            PaymentEntity payment
    ) {
        // An empty or null item list is rejected before anything is written.
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("A sale must contain at least one item.");
        }
        // The new customer is inserted first, and its id replaces any customerId already on the
        // sale.
        if (newCustomer != null) {
            ir.evrario.domain.customer.OpeningBalance.validate(newCustomer.openingBalanceRial, newCustomer.openingRecordedAt);
            newCustomer.id = insertCustomer(newCustomer);
            sale.customerId = newCustomer.id;
        }
        // A customerId of 0 or less is rejected, whether it was passed in or left unset.
        if (sale.customerId <= 0) {
            throw new IllegalArgumentException("A sale must have a customer.");
        }
        // A null or blank invoice number is replaced with the next number from the database.
        if (sale.invoiceNumber == null || sale.invoiceNumber.trim().isEmpty()) {
            sale.invoiceNumber = getNextInvoiceNumber();
        }

        long invoiceSubtotal = 0L;
        // Each line total is recomputed from quantity and unit price, overwriting any amountRial
        // the caller set, and is added to the subtotal.
        for (SaleItemEntity item : items) {
            if (item.description == null || item.description.trim().isEmpty()) {
                throw new IllegalArgumentException("Sale item descriptions must not be empty.");
            }
            item.amountRial = ir.evrario.domain.sale.SaleMoneyCalculator
                    .calculateLineTotalRial(item.quantity, item.unitPriceRial);
            invoiceSubtotal = ir.evrario.domain.sale.SaleMoneyCalculator
                    .addLineTotalRial(invoiceSubtotal, item.amountRial);
        }
        long invoiceTotal = ir.evrario.domain.sale.SaleMoneyCalculator
                .invoiceTotalRial(invoiceSubtotal, sale.invoiceDiscountRial);
        sale.totalAmountRial = invoiceTotal;
        // A first payment must satisfy 0 < amount ≤ total. For example, with a total of 500,000, a
        // payment of 600,000 or 0 throws.
        if (payment != null && (payment.amountRial <= 0 || payment.amountRial > invoiceTotal)) {
            throw new IllegalArgumentException("Payment must be positive and cannot exceed the sale total.");
        }
        // These totals are read before this sale is inserted, so the snapshot starts from the
        // customer's prior balance.
        long dbTotalSales = getTotalSalesForCustomer(sale.customerId);
        long dbTotalPayments = getTotalPaymentsForCustomer(sale.customerId);
        long firstPayment = payment == null ? 0L : payment.amountRial;
        ir.evrario.domain.sale.SaleMoneyCalculator.BalanceSnapshot ledger
                = ir.evrario.domain.sale.SaleMoneyCalculator.calculateBalanceSnapshot(
                getOpeningBalance(sale.customerId), dbTotalSales, dbTotalPayments,
                invoiceTotal, firstPayment);
        sale.previousBalanceRial = ledger.previousBalanceRial;
        sale.balanceAfterSaleRial = ledger.balanceAfterSaleRial;
        // The sale is inserted only after its total and balances are set. Its new id then links
        // the items and the payment.
        long saleId = insert(sale);
        for (SaleItemEntity item : items) item.saleId = saleId;
        insertItems(items);
        if (payment != null) {
            payment.customerId = sale.customerId;
            payment.saleId = saleId;
            insertPayment(payment);
        }
        // The opening balance is read again after the inserts and checked against all of the
        // customer's sales and payments only when it is nonzero.
        long openingBalance = getOpeningBalance(sale.customerId);
        if (openingBalance != 0L) {
            OpeningBalanceLedger.validate(
                    openingBalance, getByCustomerId(sale.customerId), getCustomerPayments(sale.customerId));
        }
        return saleId;
    }
}
