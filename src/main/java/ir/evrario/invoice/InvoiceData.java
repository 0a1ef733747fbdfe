/*
 * Immutable snapshot of one sale invoice: its header text, line items and Rial amounts, which
 * InvoiceContentFingerprint hashes field by field. The two shorter constructors chain into the
 * full one, adding a null seller address and then a zero invoice discount. The full constructor
 * normalizes text: a null invoice number or customer name becomes an empty string, while seller
 * name, phone, address and note are trimmed and become null when blank. Amounts, the settled flag
 * and balances are stored exactly as given, with no checks against one another.
 */
package ir.evrario.invoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InvoiceData {
    public final long saleId;
    public final String invoiceNumber;
    public final long saleDate;
    public final String customerName;
    public final String sellerName;
    public final String sellerPhone;
    public final String sellerAddress;
    public final List<Item> items;
    public final long totalAmountRial;
    public final long paidAmountRial;
    public final long remainingAmountRial;
    public final boolean settled;
    public final Long previousBalanceRial;
    public final Long balanceAfterSaleRial;
    public final String note;
    public final long invoiceDiscountRial;

    public InvoiceData(
            long saleId,
            String invoiceNumber,
            long saleDate,
            String customerName,
            String sellerName,
            String sellerPhone,
            List<Item> items,
            long totalAmountRial,
            long paidAmountRial,
            long remainingAmountRial,
            boolean settled,
            Long previousBalanceRial,
            Long balanceAfterSaleRial,
            String note
    ) {
        // Passes a null seller address, which the full constructor stores as null.
        this(saleId, invoiceNumber, saleDate, customerName, sellerName, sellerPhone, items, totalAmountRial, paidAmountRial,
                remainingAmountRial, settled, previousBalanceRial, balanceAfterSaleRial, note, null);
    }

    public InvoiceData(
            long saleId,
            String invoiceNumber,
            long saleDate,
            String customerName,
            String sellerName,
            String sellerPhone,
            List<Item> items,
            long totalAmountRial,
            long paidAmountRial,
            long remainingAmountRial,
            boolean settled,
            Long previousBalanceRial,
            Long balanceAfterSaleRial,
            String note,
            String sellerAddress
    ) {
        // Passes an invoice discount of 0 Rial.
        this(saleId, invoiceNumber, saleDate, customerName, sellerName, sellerPhone, items, totalAmountRial, paidAmountRial,
                remainingAmountRial, settled, previousBalanceRial, balanceAfterSaleRial, note, sellerAddress, 0L);
    }

    public InvoiceData(
            long saleId,
            String invoiceNumber,
            long saleDate,
            String customerName,
            String sellerName,
            String sellerPhone,
            List<Item> items,
            long totalAmountRial,
            long paidAmountRial,
            long remainingAmountRial,
            boolean settled,
            Long previousBalanceRial,
            Long balanceAfterSaleRial,
            String note,
            String sellerAddress,
            long invoiceDiscountRial
    ) {
        this.invoiceDiscountRial = invoiceDiscountRial;
        // Optional text is trimmed and stored as null when blank, so "" and "   " both read as
        // absent, and "  shop  " is stored as "shop".
        this.sellerAddress = emptyToNull(sellerAddress);
        this.saleId = saleId;
        // Required text defaults to an empty string instead of null and, unlike the optional
        // fields, is not trimmed.
        this.invoiceNumber = invoiceNumber == null ? "" : invoiceNumber;
        this.saleDate = saleDate;
        this.customerName = customerName == null ? "" : customerName;
        this.sellerName = emptyToNull(sellerName);
        this.sellerPhone = emptyToNull(sellerPhone);
        // The list is copied and wrapped read-only, so later changes to the caller's list do not
        // reach this invoice. Passing a null items list throws NullPointerException in the
        // ArrayList constructor.
        this.items = Collections.unmodifiableList(new ArrayList<Item>(items));
        this.totalAmountRial = totalAmountRial;
        this.paidAmountRial = paidAmountRial;
        this.remainingAmountRial = remainingAmountRial;
        this.settled = settled;
        // Null balances stay null, and the fingerprint encodes null differently from 0.
        this.previousBalanceRial = previousBalanceRial;
        this.balanceAfterSaleRial = balanceAfterSaleRial;
        this.note = emptyToNull(note);
    }

    private static String emptyToNull(String value) {
        // String.trim removes only characters at or below U+0020, so other Unicode spaces such as
        // a no-break space are kept.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public static final class Item {
        public final String description;
        public final long quantity;
        public final long unitPriceRial;
        public final long amountRial;

        public Item(String description, long quantity, long unitPriceRial, long amountRial) {
            // A null description becomes empty. Quantity, unit price and amount are not
            // cross-checked, so amountRial need not equal quantity times unit price.
            this.description = description == null ? "" : description;
            this.quantity = quantity;
            this.unitPriceRial = unitPriceRial;
            this.amountRial = amountRial;
        }
    }
}
