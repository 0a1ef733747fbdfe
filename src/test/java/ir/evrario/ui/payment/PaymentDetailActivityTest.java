/*
 * Robolectric tests of the payment detail screen and of editing a receipt. The openDetail helper
 * launches the screen with a payment id and waits for the edit button as the sign that loading has
 * finished. One test seeds a sale of 2 × 50,000 with 30,000 paid, then checks the shown fields and
 * that tapping the purpose opens the linked invoice. The other follows the edit button into
 * PaymentRegistrationActivity, where an amount above the sale total is warned about and then
 * refused, and a smaller amount with a new method is saved onto the same sale.
 */
package ir.evrario.ui.payment;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.customer;
import static ir.evrario.LedgerTestSupport.database;
import static ir.evrario.LedgerTestSupport.offMain;
import static ir.evrario.LedgerTestSupport.payments;
import static ir.evrario.LedgerTestSupport.sale;
import static ir.evrario.LedgerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.ui.sale.SaleConfirmationActivity;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A receipt's detail, its linked invoice, and editing the receipt. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDetailActivityTest {

    private static Activity openDetail(long paymentId) throws Exception {
        Activity detail = Robolectric.buildActivity(PaymentDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentDetailActivity.class)
                        .putExtra(PaymentDetailActivity.EXTRA_PAYMENT_ID, paymentId))
                .setup().get();
        // The edit button becomes enabled once the loaded receipt is on screen.
        await(() -> detail.findViewById(R.id.payment_detail_edit).isEnabled());
        return detail;
    }

    @Test
    public void showsTheReceiptAndOpensItsLinkedInvoice() throws Exception {
        long customerId = customer("Detail customer");
        long saleId = sale(customerId, System.currentTimeMillis(), null, 30_000L, 2, 50_000);
        // The 30,000 paid with the sale is this customer's only payment.
        PaymentEntity payment = payments(customerId).get(0);
        SaleEntity sale = offMain(() -> database().saleDao().getById(saleId));
        Activity detail = openDetail(payment.id);

        assertEquals(detail.getString(R.string.payment_detail_from, "Detail customer"),
                text(detail, R.id.payment_detail_customer));
        // The amount is shown without the rial suffix.
        assertEquals(MoneyUtils.formatRial(30_000).replace(" ریال", ""),
                text(detail, R.id.payment_detail_amount));
        // Going by this assertion, the receipt seeded with the sale reads as cash.
        assertEquals(detail.getString(R.string.fidelity_cash),
                text(detail, R.id.payment_detail_method_value));
        assertEquals(detail.getString(R.string.payment_detail_invoice,
                PersianDigits.localize(sale.invoiceNumber)),
                text(detail, R.id.payment_detail_purpose_value));
        // The remaining amount is 2 × 50,000 - 30,000 = 70,000.
        String remaining = MoneyUtils.formatRial(70_000).replace(" ریال", "");
        assertTrue(text(detail, R.id.payment_detail_invoice_value).contains(remaining));
        // The amount is wrapped in the Unicode isolate marks U+2066 and U+2069, so it keeps
        // left-to-right order inside right-to-left text.
        assertEquals(detail.getString(R.string.payment_detail_balance_value,
                "\u2066" + remaining + "\u2069 ریال", detail.getString(R.string.balance_owes)),
                text(detail, R.id.payment_detail_account_value));

        detail.findViewById(R.id.payment_detail_purpose_value).performClick();
        Intent invoice = shadowOf(detail).getNextStartedActivity();
        assertEquals(SaleConfirmationActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals(saleId, invoice.getLongExtra("ir.evrario.extra.SALE_ID", 0));
        // The invoice opens marked as reached from the global history.
        assertEquals("global_history", invoice.getStringExtra("ir.evrario.extra.SALE_ENTRY_SOURCE"));
    }

    @Test
    public void editsTheReceiptButNotBeyondItsLinkedSaleTotal() throws Exception {
        long customerId = customer("Edit customer");
        long saleId = sale(customerId, System.currentTimeMillis(), null, 30_000L, 2, 50_000);
        long paymentId = payments(customerId).get(0).id;
        Activity detail = openDetail(paymentId);
        detail.findViewById(R.id.payment_detail_edit).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        Activity edit = Robolectric.buildActivity(PaymentRegistrationActivity.class, editIntent)
                .setup().get();
        await(() -> edit.findViewById(R.id.button_save_payment).isEnabled());
        // The reference field stays hidden for the receipt's current method.
        assertEquals(View.GONE, edit.findViewById(R.id.payment_reference_full).getVisibility());
        EditText amount = edit.findViewById(R.id.input_payment_amount);
        // The form opens prefilled with the stored 30,000.
        assertEquals(30_000L, MoneyUtils.parseRial(amount.getText().toString()));

        // 120,000 is above the linked sale's total of 100,000. A credit warning comes first; after
        // confirming it, the save is refused, the screen stays open and the stored amount is
        // unchanged.
        amount.setText("120000");
        edit.findViewById(R.id.button_save_payment).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.payment_edit_credit_warning),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = edit.findViewById(R.id.text_payment_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(edit.getString(R.string.payment_exceeds_linked_sale), error.getText().toString());
        assertFalse(edit.isFinishing());
        assertEquals(30_000L, payments(customerId).get(0).amountRial);

        // 50,000 fits within 100,000 and the method becomes TRANSFER, so the plain confirmation
        // shows instead of the warning.
        amount.setText("50000");
        edit.findViewById(R.id.payment_methods_reference).findViewWithTag("TRANSFER").performClick();
        edit.findViewById(R.id.button_save_payment).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.payment_edit_confirmation),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(edit::isFinishing);
        PaymentEntity edited = payments(customerId).get(0);
        assertEquals(50_000L, edited.amountRial);
        assertEquals("TRANSFER", edited.paymentMethod);
        // The receipt stays linked to the same sale.
        assertEquals(Long.valueOf(saleId), edited.saleId);
        // The sale's balance after it becomes 100,000 - 50,000 = 50,000.
        assertEquals(Long.valueOf(50_000L),
                offMain(() -> database().saleDao().getById(saleId)).balanceAfterSaleRial);
    }
}
