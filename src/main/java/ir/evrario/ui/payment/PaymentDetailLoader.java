/*
 * Assembles a payment detail snapshot from Source reads. load checks that the payment and its
 * customer match the requested ids, recomputes the customer's full account balance from all their
 * sales and payments, and computes the remaining amount on the linked invoice. Calculations that
 * fail or meet inconsistent data produce null fields instead of exceptions, so the payment can
 * still be shown. Each Source call is a separate read, so consistency across them depends on the
 * caller, such as a database transaction.
 */
package ir.evrario.ui.payment;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.invoice.InvoiceCalculator;
import ir.evrario.ui.customer.CustomerHistoryRow;
import ir.evrario.ui.customer.CustomerStatement;

import java.util.ArrayList;
import java.util.List;

/** Builds a consistent payment detail snapshot from ledger facts. */
public final class PaymentDetailLoader {
    /**
     * Each method looks up rows by id; payment, customer and sale may return null for a missing
     * row, which load handles.
     */
    public interface Source {
        PaymentEntity payment(long paymentId);
        CustomerEntity customer(long customerId);
        SaleEntity sale(long saleId);
        List<SaleEntity> sales(long customerId);
        List<PaymentEntity> payments(long customerId);
    }

    /**
     * linkedSale is null when the payment has no sale, or when the sale is missing or mismatched.
     * Either balance is null when it cannot be computed.
     */
    public static final class Detail {
        public final PaymentEntity payment;
        public final CustomerEntity customer;
        public final SaleEntity linkedSale;
        public final Long currentAccountBalanceRial;
        public final Long currentInvoiceRemainingRial;

        private Detail(PaymentEntity payment, CustomerEntity customer,
                SaleEntity linkedSale,
                Long currentAccountBalanceRial,
                Long currentInvoiceRemainingRial) {
            this.payment = payment;
            this.customer = customer;
            this.linkedSale = linkedSale;
            this.currentAccountBalanceRial = currentAccountBalanceRial;
            this.currentInvoiceRemainingRial = currentInvoiceRemainingRial;
        }
    }

    private final Source source;

    public PaymentDetailLoader(Source source) { this.source = source; }

    /** @return null when the payment or its customer is missing or mismatched. */
    public Detail load(long paymentId) {
        // Ids of 0 or less are rejected without any read. The id comparisons below also reject a
        // source that returns a different row than the one requested.
        if (paymentId <= 0) return null;
        PaymentEntity payment = source.payment(paymentId);
        if (payment == null || payment.id != paymentId) return null;
        CustomerEntity customer = source.customer(payment.customerId);
        if (customer == null || customer.id != payment.customerId) return null;

        List<SaleEntity> sales = source.sales(customer.id);
        List<PaymentEntity> payments = source.payments(customer.id);
        Long account = currentAccount(customer.openingBalanceRial,
                sales, payments);
        SaleEntity linked = payment.saleId == null
                ? null : source.sale(payment.saleId);
        // A sale belonging to another customer, or returned under a different id, is treated as
        // not linked.
        if (linked != null && (linked.customerId != customer.id
                || linked.id != payment.saleId)) {
            linked = null;
        }
        return new Detail(payment, customer, linked, account,
                currentInvoice(linked, payments));
    }

    /**
     * Rebuilds the customer's statement from every sale (with its cancelled flag) and payment
     * starting at the opening balance; the empty strings fill fields not needed for the balance.
     * An ArithmeticException or IllegalArgumentException from the statement yields null.
     */
    private Long currentAccount(long opening,
            List<SaleEntity> sales, List<PaymentEntity> payments) {
        List<CustomerHistoryRow> rows = new ArrayList<>();
        for (SaleEntity sale : sales) rows.add(CustomerHistoryRow.forSale(
                sale.id, "", sale.saleDate, sale.totalAmountRial, "",
                sale.cancelledAt != null));
        for (PaymentEntity payment : payments) rows.add(
                CustomerHistoryRow.forPayment(payment.id, "",
                        payment.paymentDate, payment.amountRial,
                        payment.note));
        try {
            return CustomerStatement.from(rows, opening).balanceRial;
        } catch (ArithmeticException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns null for no sale or a cancelled sale, and null as soon as any payment linked to this
     * sale has a negative amount. Otherwise it sums the payments linked to the sale and returns
     * the remaining amount, unless the calculator flagged adjusted inconsistent data or
     * overflowed.
     */
    private Long currentInvoice(SaleEntity sale,
            List<PaymentEntity> payments) {
        if (sale == null || sale.cancelledAt != null) return null;
        List<InvoiceCalculator.PaymentValue> values = new ArrayList<>();
        for (PaymentEntity payment : payments) {
            if (payment.saleId != null && payment.saleId == sale.id
                    && payment.amountRial < 0) return null;
            values.add(new InvoiceCalculator.PaymentValue(
                    payment.saleId, payment.amountRial));
        }
        try {
            InvoiceCalculator.Amounts amounts = InvoiceCalculator.calculate(
                    sale.totalAmountRial,
                    InvoiceCalculator.sumLinkedPaymentsForSale(
                            sale.id, values));
            return amounts.adjustedInconsistentData ? null
                    : amounts.remainingAmountRial;
        } catch (ArithmeticException e) {
            return null;
        }
    }
}
