/*
 * Drives the receipt screen under Robolectric against the real ledger, then reads the saved
 * payments back through the shared test helpers to check what was stored. Each test creates a
 * customer, and usually a sale, before the screen opens. The open helper waits for the save button
 * to become enabled, which happens only once the screen has loaded that customer. The cases cover
 * a full-debt cash receipt on a chosen date, an overpayment that must be confirmed, and input or
 * customer checks that save nothing.
 */
package ir.evrario.ui.payment;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.customer;
import static ir.evrario.LedgerTestSupport.payments;
import static ir.evrario.LedgerTestSupport.sale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.ui.history.HistoryPeriod;
import ir.evrario.ui.sale.SaleDatePresentation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A receipt registered for a customer on PaymentRegistrationActivity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRegistrationActivityTest {

    /**
     * Builds the screen for one customer id and blocks until the save button is enabled, so
     * callers never click before the background load has finished.
     */
    private static Activity open(long customerId) throws Exception {
        Activity activity = Robolectric.buildActivity(PaymentRegistrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentRegistrationActivity.class)
                        .putExtra(PaymentRegistrationActivity.EXTRA_CUSTOMER_ID, customerId))
                .setup().get();
        await(() -> activity.findViewById(R.id.button_save_payment).isEnabled());
        return activity;
    }

    @Test
    public void registersTheWholeDebtByCashOnAChosenDate() throws Exception {
        // One timestamp is taken first so the sale and the expected "yesterday" are both measured
        // from the same moment.
        long now = System.currentTimeMillis();
        long customerId = customer("Receipt full debt");
        sale(customerId, now, null, null, 2, 50_000);
        Activity activity = open(customerId);

        // Choosing the full reference fills the amount with the whole debt. The asserted 100,000
        // below equals 2 × 50,000 from the sale set up above.
        activity.findViewById(R.id.payment_reference_full).performClick();
        activity.findViewById(R.id.payment_methods_reference).findViewWithTag("CASH").performClick();
        // The date row opens a calendar dialog, and the latest dialog is taken to be that
        // calendar, so no other dialog may open in between.
        activity.findViewById(R.id.row_payment_date).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        calendar.findViewById(R.id.sale_calendar_yesterday).performClick();
        calendar.findViewById(R.id.sale_calendar_confirm).performClick();
        ((EditText) activity.findViewById(R.id.input_payment_note)).setText("paid at shop");
        activity.findViewById(R.id.button_save_payment).performClick();
        // Saving completes asynchronously, so the test waits for the screen to finish before
        // reading the result code, the toast or the database.
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.flow_saved), ShadowToast.getTextOfLatestToast());
        List<PaymentEntity> saved = payments(customerId);
        assertEquals(1, saved.size());
        PaymentEntity payment = saved.get(0);
        assertEquals(100_000L, payment.amountRial);
        assertEquals("CASH", payment.paymentMethod);
        // A receipt taken against the whole debt is tied to no single sale.
        assertNull(payment.saleId);
        assertEquals("paid at shop", payment.note);
        // Both instants are reduced to midnight, so only the calendar day is compared and the time
        // of day stored with the date does not matter.
        assertEquals(HistoryPeriod.midnight(SaleDatePresentation.daysBefore(now, 1)),
                HistoryPeriod.midnight(payment.paymentDate));
    }

    @Test
    public void warnsBeforePayingMoreThanIsOwed() throws Exception {
        long customerId = customer("Receipt over debt");
        sale(customerId, System.currentTimeMillis(), null, null, 1, 40_000);
        Activity activity = open(customerId);

        ((EditText) activity.findViewById(R.id.input_payment_amount)).setText("60000");
        // 60,000 against a 40,000 debt makes save show the credit warning instead of saving; no
        // method is clicked in this test.
        activity.findViewById(R.id.button_save_payment).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.payment_credit_warning),
                shadowOf(warning).getMessage().toString());
        // Nothing is written while the warning is open; only its positive button goes on to save.
        assertTrue(payments(customerId).isEmpty());

        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        List<PaymentEntity> saved = payments(customerId);
        assertEquals(1, saved.size());
        assertEquals(60_000L, saved.get(0).amountRial);
        // No method was chosen, so POS is what the screen falls back to.
        assertEquals("POS", saved.get(0).paymentMethod);
    }

    @Test
    public void refusesEmptyOrZeroAmountsAndUnknownCustomers() throws Exception {
        long customerId = customer("Receipt checks");
        Activity activity = open(customerId);
        EditText amount = activity.findViewById(R.id.input_payment_amount);
        String invalid = activity.getString(R.string.payment_invalid_amount);
        // Both an empty field and zero must set the invalid-amount error on the field and leave
        // the screen open without saving.
        for (String value : new String[]{"", "0"}) {
            amount.setText(value);
            activity.findViewById(R.id.button_save_payment).performClick();
            assertEquals(invalid, String.valueOf(amount.getError()));
        }
        assertFalse(activity.isFinishing());
        assertTrue(payments(customerId).isEmpty());

        // Ids 0 and Long.MAX_VALUE match no customer created here. The screen is built directly
        // rather than through open, because open waits for a save button that stays disabled for
        // these ids.
        for (long missing : new long[]{0L, Long.MAX_VALUE}) {
            Activity orphan = Robolectric.buildActivity(PaymentRegistrationActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(),
                            PaymentRegistrationActivity.class)
                            .putExtra(PaymentRegistrationActivity.EXTRA_CUSTOMER_ID, missing))
                    .setup().get();
            TextView error = orphan.findViewById(R.id.text_payment_error);
            // The error shows only after the failed lookup completes, so visibility is awaited
            // before the text and the disabled button are checked.
            await(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(orphan.getString(R.string.customer_not_found), error.getText().toString());
            assertFalse(orphan.findViewById(R.id.button_save_payment).isEnabled());
        }
    }
}
