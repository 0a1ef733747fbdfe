/*
 * Robolectric tests that drive the activity history screen through its views. Each test seeds the
 * database with the LedgerTestSupport helpers, launches the activity, waits for the load that runs
 * off the main thread to finish, and then clicks tagged chips and dialog controls and compares the
 * listed rows. The first test narrows the list by search text, period, type and receipt kind,
 * works through the custom range dialog, and checks that opening a row starts the payment detail
 * or sale confirmation screen with the right id. The second starts the screen as the root entry
 * and checks what it preselects.
 */
package ir.evrario.ui.history;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.customer;
import static ir.evrario.LedgerTestSupport.database;
import static ir.evrario.LedgerTestSupport.offMain;
import static ir.evrario.LedgerTestSupport.payments;
import static ir.evrario.LedgerTestSupport.sale;
import static ir.evrario.LedgerTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import ir.evrario.R;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.ui.payment.PaymentDetailActivity;
import ir.evrario.ui.sale.SaleConfirmationActivity;
import ir.evrario.util.JalaliDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The activity history browsed by type, period, receipt kind and text. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHistoryActivityTest {
    /**
     * Milliseconds in one day. It places the old sale 40 days back and the root-entry sale 3 days
     * back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * A hidden list reads as having no rows. Each row becomes "TYPE amount" and the list is
     * sorted, so the assertions do not depend on the adapter's order.
     */
    private static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return shown;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ActivityHistoryRow row = (ActivityHistoryRow) list.getAdapter().getItem(i);
            shown.add(row.type + " " + row.amountRial);
        }
        shown.sort(null);
        return shown;
    }

    /**
     * Binds a fresh row view and clicks the child tagged with the row object itself, since the
     * click handling is expected on that child.
     */
    private static void open(ListView list, int position) {
        Object row = list.getAdapter().getItem(position);
        list.getAdapter().getView(position, null, list).findViewWithTag(row).performClick();
    }

    /**
     * Inserts a POS receipt straight through the payment DAO, off the main thread. It sets no sale
     * link, so these receipts show up as independent.
     */
    private static long receipt(long customerId, long amount, long date, String note)
            throws Exception {
        PaymentEntity payment = new PaymentEntity();
        payment.customerId = customerId;
        payment.amountRial = amount;
        payment.paymentDate = date;
        payment.paymentMethod = "POS";
        payment.note = note;
        // Created and updated times share one timestamp.
        payment.createdAt = payment.updatedAt = System.currentTimeMillis();
        return offMain(() -> database().paymentDao().insertReceipt(payment));
    }

    @Test
    public void filtersByTextTypePeriodAndReceiptKindAndOpensEntries() throws Exception {
        long now = System.currentTimeMillis();
        long old = now - 40 * DAY;
        long customerId = customer("History customer qzx");
        // Going by the assertions, this sale of 80,000 also records a linked receipt of 20,000,
        // while the null on the next line records none.
        long todaySale = sale(customerId, now, null, 20_000L, 1, 80_000);
        sale(customerId, old, null, null, 1, 30_000);
        receipt(customerId, 10_000, now, "counter");
        // This customer's receipt of 5,000 must drop out under the search text.
        long other = customer("Someone else");
        receipt(other, 5_000, now, null);

        Activity activity = Robolectric.buildActivity(ActivityHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityHistoryActivity.class))
                .setup().get();
        ListView list = activity.findViewById(R.id.list_activity_history);
        // The list only becomes visible once the load has finished, so the clicks wait for that.
        await(() -> list.getVisibility() == View.VISIBLE);
        ViewGroup header = activity.findViewById(R.id.history_header);
        // The header's last child is clicked before the field tagged history-search is looked up.
        header.getChildAt(header.getChildCount() - 1).performClick();
        ((EditText) activity.getWindow().getDecorView().findViewWithTag("history-search"))
                .setText("QZX");
        // The upper-case query still finds the lower-case name, and the starting period still
        // includes the 40-day-old sale.
        assertEquals(List.of("PAYMENT 10000", "PAYMENT 20000", "SALE 30000", "SALE 80000"),
                rows(list));

        View periods = activity.findViewById(R.id.history_period_container);
        // TODAY drops the 40-day-old sale. MONTH does too, because no Jalali month has more than
        // 31 days.
        periods.findViewWithTag("history-period-TODAY").performClick();
        assertEquals(List.of("PAYMENT 10000", "PAYMENT 20000", "SALE 80000"), rows(list));
        periods.findViewWithTag("history-period-MONTH").performClick();
        assertEquals(List.of("PAYMENT 10000", "PAYMENT 20000", "SALE 80000"), rows(list));

        ViewGroup types = activity.findViewById(R.id.history_filter);
        // The third type chip keeps only receipts.
        types.getChildAt(2).performClick();
        assertEquals(List.of("PAYMENT 10000", "PAYMENT 20000"), rows(list));
        // LINKED keeps only the receipt recorded with the sale.
        periods.findViewWithTag("receipt-kind-LINKED").performClick();
        assertEquals(List.of("PAYMENT 20000"), rows(list));
        open(list, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The linked receipt is the only payment of this customer with a non-null saleId.
        long linkedPayment = payments(customerId).stream()
                .filter(p -> p.saleId != null).findFirst().get().id;
        assertEquals(linkedPayment, detail.getLongExtra("ir.evrario.extra.PAYMENT_ID", 0));
        periods.findViewWithTag("receipt-kind-INDEPENDENT").performClick();
        assertEquals(List.of("PAYMENT 10000"), rows(list));

        // A chosen range: an end before its start is refused and the panel stays open; the old
        // day alone is then accepted.
        types.getChildAt(0).performClick();
        periods.findViewWithTag("history-period-CUSTOM").performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        View panel = range.getWindow().getDecorView();
        JalaliDateUtils.JalaliDate today = JalaliDateUtils.fromEpochMillis(now);
        JalaliDateUtils.JalaliDate day = JalaliDateUtils.fromEpochMillis(old);
        // Counts whole Jalali months between the two dates. For example, today in month 3 and the
        // old date in month 2 of the same year gives one press of range-previous.
        int monthsBack = (today.year * 12 + today.month) - (day.year * 12 + day.month);
        // Today is picked first as the start. The picker then moves back and picks the old day as
        // the end, which falls before the start, so the invalid message must show.
        panel.findViewWithTag("range-day-" + today.day).performClick();
        for (int i = 0; i < monthsBack; i++) panel.findViewWithTag("range-previous").performClick();
        panel.findViewWithTag("range-day-" + day.day).performClick();
        assertTrue(shows(panel, activity.getString(R.string.history_range_invalid)));
        // Confirming an invalid range leaves the dialog open.
        panel.findViewWithTag("range-confirm").performClick();
        assertTrue(range.isShowing());
        // Picking the start again, the picker is moved back by the same count before the old day
        // is picked.
        panel.findViewWithTag("range-from").performClick();
        for (int i = 0; i < monthsBack; i++) panel.findViewWithTag("range-previous").performClick();
        panel.findViewWithTag("range-day-" + day.day).performClick();
        // With only a start chosen, confirming accepts that single day, so only the old sale
        // remains under the all-types chip.
        panel.findViewWithTag("range-confirm").performClick();
        assertFalse(range.isShowing());
        assertEquals(List.of("SALE 30000"), rows(list));
        periods.findViewWithTag("history-period-ALL").performClick();
        // The all-time period with the second type chip lists both sales.
        types.getChildAt(1).performClick();
        assertEquals(List.of("SALE 30000", "SALE 80000"), rows(list));
        // Searches for the row by amount, because the adapter's order is not assumed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ActivityHistoryRow) list.getAdapter().getItem(i)).amountRial == 80_000) open(list, i);
        }
        Intent invoice = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaleConfirmationActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals(todaySale, invoice.getLongExtra("ir.evrario.extra.SALE_ID", 0));
    }

    @Test
    public void rootEntryStartsOnTodaysSalesWithTheBottomNavigation() throws Exception {
        long customerId = customer("Root history wvy");
        // Three days old, so this sale falls outside the TODAY period that the root entry
        // preselects.
        sale(customerId, System.currentTimeMillis() - 3 * DAY, null, null, 1, 12_000);
        Activity activity = Robolectric.buildActivity(ActivityHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityHistoryActivity.class)
                        .putExtra("root_history_entry", true))
                .setup().get();
        View state = activity.findViewById(R.id.history_state);
        // The type filter being enabled is the signal that loading has finished.
        await(() -> activity.findViewById(R.id.history_filter).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue(activity.findViewById(R.id.navigation_history).isSelected());
        View periods = activity.findViewById(R.id.history_period_container);
        assertTrue(periods.findViewWithTag("history-period-TODAY").isSelected());
        // The second type chip is the one preselected.
        assertTrue(((ViewGroup) activity.findViewById(R.id.history_filter)).getChildAt(1).isSelected());
        periods.findViewWithTag("history-period-ALL").performClick();
        ListView list = activity.findViewById(R.id.list_activity_history);
        assertTrue(rows(list).contains("SALE 12000"));
        // Once there are rows, the state view is hidden.
        assertEquals(View.GONE, state.getVisibility());
    }
}
