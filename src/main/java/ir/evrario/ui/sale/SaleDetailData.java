/*
 * Turns a persisted sale, its customer, its item rows and its summed linked payments into
 * read-only fields for the sale detail screen. The constructor copies the sale fields and builds
 * an unmodifiable item list while summing item amounts. It checks that sum against the stored
 * total and discount, and it takes the total, paid, remaining and settled values from
 * InvoiceCalculator rather than from the sale. toInvoiceData copies these fields, plus the seller
 * details from BusinessSettings, into an InvoiceData for a sale that is not cancelled.
 */
package ir.evrario.ui.sale;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.invoice.InvoiceCalculator;
import ir.evrario.invoice.InvoiceData;
import ir.evrario.settings.BusinessSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable display model for the sale detail screen.
 *
 * <p>Payment amounts come from {@link InvoiceCalculator}; {@link #adjustedInconsistentPaymentData}
 * reports when it had to adjust inconsistent payment data.
 */
public final class SaleDetailData {
    public final long saleId;
    public final long customerId;
    public final String invoiceNumber;
    public final long saleDate;
    public final long createdAt;
    public final Long cancelledAt;
    public final boolean cancelled;
    public final String cancellationReason;
    public final String customerName;
    public final String note;
    public final long totalAmountRial;
    public final long invoiceDiscountRial;
    public final long subtotalRial;
    /** False when the item sum overflows or, after the discount, differs from the persisted total. */
    public final boolean itemTotalMatchesPersistedTotal;
    public final long paidAmountRial;
    public final long remainingAmountRial;
    public final boolean settled;
    public final boolean adjustedInconsistentPaymentData;
    public final Long previousBalanceRial;
    public final Long balanceAfterSaleRial;
    public final List<Item> items;

    private SaleDetailData(SaleEntity sale, CustomerEntity customer,
                           List<SaleItemEntity> saleItems, long rawLinkedPaymentTotalRial) {
        saleId = sale.id;
        customerId = sale.customerId;
        invoiceNumber = sale.invoiceNumber;
        saleDate = sale.saleDate;
        createdAt = sale.createdAt;
        cancelledAt = sale.cancelledAt;
        // A sale counts as cancelled exactly when it has a cancellation time; the reason is copied
        // separately and may be present or absent either way.
        cancelled = sale.cancelledAt != null;
        cancellationReason = sale.cancellationReason;
        customerName = customer.name;
        note = emptyToNull(sale.note);
        previousBalanceRial = sale.previousBalanceRial;
        balanceAfterSaleRial = sale.balanceAfterSaleRial;
        ArrayList<Item> displayItems = new ArrayList<>();
        long itemTotal = 0L;
        boolean itemTotalOverflow = false;
        for (SaleItemEntity saleItem : saleItems) {
            displayItems.add(new Item(saleItem.description, saleItem.quantity,
                    saleItem.unitPriceRial, saleItem.amountRial));
            try {
                // addExact throws instead of wrapping, so a sum that overflows sets the flag
                // instead of silently producing a negative subtotal.
                itemTotal = Math.addExact(itemTotal, saleItem.amountRial);
            } catch (ArithmeticException overflow) {
                itemTotalOverflow = true;
            }
        }
        items = Collections.unmodifiableList(displayItems);
        invoiceDiscountRial = sale.invoiceDiscountRial;
        subtotalRial = itemTotal;
        // Example: items of 30,000 and 20,000 give a subtotal of 50,000, and with a 5,000 discount
        // the flag is true only if the stored total is 45,000. A negative discount, or one equal
        // to or above the subtotal, makes it false whatever the total is.
        itemTotalMatchesPersistedTotal = !itemTotalOverflow
                && invoiceDiscountRial >= 0
                && invoiceDiscountRial < subtotalRial
                && subtotalRial - invoiceDiscountRial == sale.totalAmountRial;

        // The displayed total and payment fields come from this result, so they can differ from
        // sale.totalAmountRial when the calculator adjusts inconsistent data.
        InvoiceCalculator.Amounts amounts = InvoiceCalculator.calculate(
                sale.totalAmountRial, rawLinkedPaymentTotalRial);
        totalAmountRial = amounts.totalAmountRial;
        paidAmountRial = amounts.paidAmountRial;
        remainingAmountRial = amounts.remainingAmountRial;
        settled = amounts.settled;
        adjustedInconsistentPaymentData = amounts.adjustedInconsistentData;
    }

    /**
     * Package-private entry point, called by SaleDetailLoader once the sale, customer and items
     * have passed its checks.
     */
    static SaleDetailData create(SaleEntity sale, CustomerEntity customer,
                                 List<SaleItemEntity> saleItems, long linkedPaymentTotalRial) {
        return new SaleDetailData(sale, customer, saleItems, linkedPaymentTotalRial);
    }

    public InvoiceData toInvoiceData(BusinessSettings businessSettings) {
        // Cancelled sales are refused with an IllegalStateException, so callers must check
        // cancelled before asking for an invoice.
        if (cancelled) {
            throw new IllegalStateException("A cancelled sale cannot be invoiced.");
        }
        ArrayList<InvoiceData.Item> invoiceItems = new ArrayList<>();
        for (Item item : items) {
            invoiceItems.add(new InvoiceData.Item(item.description, item.quantity,
                    item.unitPriceRial, item.amountRial));
        }
        return new InvoiceData(saleId, invoiceNumber, saleDate, customerName,
                businessSettings.businessName, businessSettings.sellerPhone,
                invoiceItems, totalAmountRial, paidAmountRial, remainingAmountRial,
                settled, previousBalanceRial, balanceAfterSaleRial, note,
                businessSettings.sellerAddress, invoiceDiscountRial);
    }

    /**
     * Blank or whitespace-only notes become null and other notes are trimmed, e.g. "  paid by card
     * " becomes "paid by card".
     */
    private static String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * One display row per persisted sale item, in the order the items were supplied; amountRial is
     * copied as stored and is not recomputed from quantity and unit price.
     */
    public static final class Item {
        public final String description;
        public final long quantity;
        public final long unitPriceRial;
        public final long amountRial;

        private Item(String description, long quantity, long unitPriceRial, long amountRial) {
            this.description = description;
            this.quantity = quantity;
            this.unitPriceRial = unitPriceRial;
            this.amountRial = amountRial;
        }
    }
}
