/*
 * Builds one combined history list of sale rows and payment rows from a DataSource, sorted newest
 * first. Payments are first grouped by the sale they point to, so each sale row can carry a status
 * computed from its linked payments. Every sale and every payment then becomes its own row. A null
 * list from the source is treated as empty, and the sort runs once at the end over all rows.
 */
package ir.evrario.ui.history;

import ir.evrario.data.local.projection.GlobalPaymentHistoryProjection;
import ir.evrario.data.local.projection.GlobalSaleHistoryProjection;
import ir.evrario.invoice.InvoiceCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds history rows from sale and payment projections, newest first. */
public final class ActivityHistoryLoader {
    private final DataSource dataSource;
    public ActivityHistoryLoader(DataSource dataSource) { this.dataSource = dataSource; }
    public List<ActivityHistoryRow> load() {
        List<ActivityHistoryRow> rows = new ArrayList<>();
        List<GlobalSaleHistoryProjection> sales = dataSource.loadSales();
        List<GlobalPaymentHistoryProjection> paymentFacts = dataSource.loadPayments();
        // Payments with a null saleId are left out of this map, but they still get their own rows
        // in the second payment loop.
        Map<Long, List<GlobalPaymentHistoryProjection>> paymentsBySale = new HashMap<>();
        if (paymentFacts != null) for (GlobalPaymentHistoryProjection payment : paymentFacts) {
            if (payment.saleId == null) continue;
            List<GlobalPaymentHistoryProjection> linked = paymentsBySale.get(payment.saleId);
            // One list per sale id, filled in source order and created on the first payment seen
            // for that sale.
            if (linked == null) { linked = new ArrayList<>(); paymentsBySale.put(payment.saleId, linked); }
            linked.add(payment);
        }
        if (sales != null) for (GlobalSaleHistoryProjection sale : sales) {
            // A sale counts as cancelled whenever cancelledAt is set, and its status comes only
            // from payments linked to that sale id.
            rows.add(ActivityHistoryRow.forSale(sale.saleId, sale.customerId, sale.customerName,
                    sale.businessDate, sale.createdAt, sale.amountRial, sale.invoiceNumber,
                    sale.cancelledAt != null, sale.itemCount, status(sale, paymentsBySale.get(sale.saleId))));
        }
        // Every payment yields a row, so a linked payment shows both inside its sale's status and
        // as a separate payment row.
        if (paymentFacts != null) for (GlobalPaymentHistoryProjection payment : paymentFacts) {
            rows.add(ActivityHistoryRow.forPayment(payment.paymentId, payment.customerId, payment.customerName,
                    payment.businessDate, payment.createdAt, payment.amountRial, payment.note,
                    payment.saleId, payment.linkedInvoiceNumber, payment.paymentMethod));
        }
        Collections.sort(rows, NEWEST_FIRST);
        return rows;
    }
    /**
     * Descending order by business day, then by creation time, then by persisted id. For example,
     * rows on the same day created at 1000 and 2000 put the 2000 row first. When all three tie,
     * the enum order puts SALE before PAYMENT.
     */
    private static final Comparator<ActivityHistoryRow> NEWEST_FIRST = (first, second) -> {
        int byDay = Long.compare(second.businessDate, first.businessDate);
        if (byDay != 0) return byDay;
        int byTime = Long.compare(second.createdAt, first.createdAt);
        if (byTime != 0) return byTime;
        int byId = Long.compare(second.persistedId(), first.persistedId());
        return byId != 0 ? byId : first.type.compareTo(second.type);
    };
    private SaleHistoryStatus status(GlobalSaleHistoryProjection sale,
            List<GlobalPaymentHistoryProjection> payments) {
        List<InvoiceCalculator.PaymentValue> money = new ArrayList<>();
        if (payments != null) for (GlobalPaymentHistoryProjection payment : payments) {
            // If any linked payment names a different customer than an uncancelled sale, the
            // status is not computed and comes back unavailable.
            if (payment.customerId != sale.customerId && sale.cancelledAt == null) {
                return SaleHistoryStatus.unavailable();
            }
            money.add(new InvoiceCalculator.PaymentValue(payment.saleId, payment.amountRial));
        }
        // Hands the cancellation flag, sale amount, sale id and the collected payment values to
        // SaleHistoryStatus.from.
        return SaleHistoryStatus.from(sale.cancelledAt != null, sale.amountRial, sale.saleId, money);
    }
    /**
     * Supplies the raw projections; either list may be null, which load skips.
     */
    public interface DataSource {
        List<GlobalSaleHistoryProjection> loadSales();
        List<GlobalPaymentHistoryProjection> loadPayments();
    }
}
