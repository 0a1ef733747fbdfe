/*
 * Lays out every field of an InvoiceData in a fixed order as binary data, so invoices with equal
 * field values produce equal 64-character lowercase hex digests. Strings go through writeField and
 * nullable amounts through writeOptional. Both helpers add length or presence markers so that
 * neighbouring fields cannot run together. Only after the whole buffer is filled is it hashed.
 */
package ir.evrario.invoice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Computes a SHA-256 hex fingerprint over a canonical encoding of the invoice content. */
public final class InvoiceContentFingerprint {
    private InvoiceContentFingerprint() {
    }

    public static String of(InvoiceData invoice) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // The write order is part of the encoding. Reordering, adding or removing a write
            // changes the fingerprint of every invoice.
            data.writeLong(invoice.saleId);
            data.writeLong(invoice.saleDate);
            writeField(data, invoice.invoiceNumber);
            writeField(data, invoice.customerName);
            writeField(data, invoice.sellerName);
            writeField(data, invoice.sellerPhone);
            writeField(data, invoice.sellerAddress);
            writeField(data, invoice.note);
            data.writeLong(invoice.invoiceDiscountRial);
            data.writeLong(invoice.totalAmountRial);
            data.writeLong(invoice.paidAmountRial);
            data.writeLong(invoice.remainingAmountRial);
            data.writeBoolean(invoice.settled);
            writeOptional(data, invoice.previousBalanceRial);
            writeOptional(data, invoice.balanceAfterSaleRial);
            // The item count is written before the items, so an item list cannot be confused with
            // the fields that follow it.
            data.writeInt(invoice.items.size());
            for (InvoiceData.Item item : invoice.items) {
                writeField(data, item.description);
                data.writeLong(item.quantity);
                data.writeLong(item.unitPriceRial);
                data.writeLong(item.amountRial);
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                // Masking with 0xff turns the signed byte into 0..255, and %02x pads it to exactly
                // two digits. For example, byte -1 becomes ff and byte 10 becomes 0a.
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException error) {
            // Writes to an in-memory ByteArrayOutputStream do not fail, and SHA-256 is a required
            // JDK algorithm. Both checked exceptions are therefore rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    private static void writeOptional(DataOutputStream data, Long value) throws IOException {
        // The presence flag comes first, so a null amount encodes differently from any long value,
        // including 0.
        data.writeBoolean(value != null);
        if (value != null) {
            data.writeLong(value);
        }
    }

    private static void writeField(DataOutputStream data, String value) throws IOException {
        // Length -1 marks null, which keeps it distinct from an empty string (length 0, no bytes).
        // The length prefix also keeps "ab" followed by "c" from encoding the same as "a" followed
        // by "bc".
        if (value == null) {
            data.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }
}
