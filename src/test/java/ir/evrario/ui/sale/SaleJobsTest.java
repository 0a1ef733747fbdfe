/*
 * Drives the sale registration and sale detail screens under Robolectric and checks the outcome in
 * the database through the DAOs. Fixtures come from this file's own customer and sale helpers; the
 * sale helper posts through SaleSubmission. Dialogs are reached as the latest shown dialog, so
 * each step must leave the dialog it needs on top. Picker rows are found by a content description
 * made of the name plus a trailing separator. The cases cover new sales, validation, drafts, a
 * save cut off before the screen heard of it, the detail view, edits checked against existing
 * receipts, and cancellation.
 */
package ir.evrario.ui.sale;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.awaitLedgerGateFree;
import static ir.evrario.LedgerTestSupport.database;
import static ir.evrario.LedgerTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.data.local.SaleSubmission;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.relation.SaleWithItems;
import ir.evrario.ui.components.SaleItemEditorView;
import ir.evrario.ui.customer.CustomerCreateActivity;
import ir.evrario.ui.history.ActivityHistoryActivity;
import ir.evrario.util.JalaliDateUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The sale jobs, driven through their screens and read back from the database. */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {
    @Before
    public void openLedger() {
        // Each test first waits for the ledger gate helper to report free before it touches the
        // screens or the database.
        awaitLedgerGateFree();
    }

    @Test
    public void registersSaleForPickedCustomerAndShowsIt() throws Exception {
        CustomerEntity customer = customer("Parisa Rahimi", "09120000001");
        // An earlier sale of the item gives the picker a suggestion that carries its last price,
        // 150,000.
        sale(customer, "Saffron tin", 1, 150_000L, 0L);
        SaleRegistrationActivity activity =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);

        pickCustomer(screen, "Parisa Rahimi");

        // The earlier sale's name is suggested, and taking it fills in its last price.
        screen.findViewById(R.id.button_add_item).performClick();
        View items = dialog().getWindow().getDecorView();
        type(items, R.id.sale_picker_query, "Saffron");
        // Suggestions arrive after the search, so the row is awaited. Matching the separator after
        // the name keeps a longer name with the same start from matching.
        await(() -> described(items, "Saffron tin،") != null);
        described(items, "Saffron tin،").performClick();
        type(items, R.id.sale_picker_quantity, "2");
        items.findViewById(R.id.sale_picker_confirm).performClick();

        // Discount, note, date and a partial receipt are set before submit. The note field is in
        // the details section, which the toggle opens first.
        screen.findViewById(R.id.sale_discount_action).performClick();
        type(screen, R.id.sale_discount_input, "20000");
        screen.findViewById(R.id.button_toggle_sale_details).performClick();
        type(screen, R.id.input_sale_note, "Gift wrap");
        screen.findViewById(R.id.row_sale_date).performClick();
        View calendar = dialog().getWindow().getDecorView();
        calendar.findViewById(R.id.sale_calendar_yesterday).performClick();
        calendar.findViewById(R.id.sale_calendar_confirm).performClick();
        screen.findViewById(R.id.sale_receipt_partial).performClick();
        type(screen, R.id.input_sale_payment, "100000");
        screen.findViewById(R.id.button_submit_sale).performClick();

        // Submit finishes the screen and starts the confirmation, whose extra carries the new sale
        // id.
        await(activity::isFinishing);
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaleConfirmationActivity.class.getName(),
                confirmation.getComponent().getClassName());
        long saleId = confirmation.getLongExtra(SaleConfirmationActivity.EXTRA_SALE_ID, 0L);
        SaleWithItems sale = offMain(() -> database().saleDao().getSaleWithItemsById(saleId));
        assertEquals(customer.id, sale.sale.customerId);
        assertEquals("Gift wrap", sale.sale.note);
        assertEquals(20_000L, sale.sale.invoiceDiscountRial);
        // 2 × 150,000 = 300,000, less the 20,000 discount, gives 280,000.
        assertEquals(280_000L, sale.sale.totalAmountRial);
        assertEquals("Saffron tin", sale.items.get(0).description);
        assertEquals(2L, sale.items.get(0).quantity);
        assertEquals(150_000L, sale.items.get(0).unitPriceRial);
        // Dates are compared as Jalali-formatted days, against one day (86,400,000 ms) before now.
        assertEquals(JalaliDateUtils.format(System.currentTimeMillis() - 86_400_000L),
                JalaliDateUtils.format(sale.sale.saleDate));
        List<PaymentEntity> receipts = offMain(() -> database().paymentDao().getBySaleId(saleId));
        assertEquals(1, receipts.size());
        assertEquals(100_000L, receipts.get(0).amountRial);

        SaleConfirmationActivity shown = Robolectric.buildActivity(
                SaleConfirmationActivity.class, confirmation).setup().get();
        TextView remaining = shown.findViewById(R.id.sale_saved_remaining);
        await(remaining::isShown);
        // The confirmation shows 280,000 − 100,000 = 180,000 remaining.
        assertEquals(SourceSaleStyle.number(180_000L), remaining.getText().toString());
    }

    @Test
    public void registersSaleForCustomerCreatedFromThePickerWithFullReceipt() throws Exception {
        SaleRegistrationActivity activity =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        // Typing a name with no match and pressing create opens the customer create screen with
        // that name and a flag asking it to return the selection.
        screen.findViewById(R.id.sale_customer_selector).performClick();
        View picker = dialog().getWindow().getDecorView();
        type(picker, R.id.sale_customer_picker_search, "Kaveh Azadi");
        picker.findViewById(R.id.sale_customer_picker_create).performClick();

        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("Kaveh Azadi", create.getStringExtra("customer.initialName"));
        assertTrue(create.getBooleanExtra("customer.returnSelection", false));
        // The create screen saves the customer and returns its id and code.
        CustomerEntity created = customer("Kaveh Azadi", null);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent()
                .putExtra(CustomerCreateActivity.EXTRA_SELECTED_CUSTOMER_ID, created.id)
                .putExtra(CustomerCreateActivity.EXTRA_CUSTOMER_CODE, created.customerCode));
        // 3 × 40,000 = 120,000 is the sale total.
        addItem(screen, "Rose water", "3", "40000");
        await(() -> screen.findViewById(R.id.button_submit_sale).isEnabled());
        // A full receipt pays the whole 120,000, so the balance after the sale is 0 and the sale's
        // payments sum to 120,000.
        screen.findViewById(R.id.sale_receipt_full).performClick();
        screen.findViewById(R.id.button_submit_sale).performClick();

        await(activity::isFinishing);
        long saleId = shadowOf(activity).getNextStartedActivity()
                .getLongExtra(SaleConfirmationActivity.EXTRA_SALE_ID, 0L);
        SaleEntity sale = offMain(() -> database().saleDao().getById(saleId));
        assertEquals(created.id, sale.customerId);
        assertEquals(120_000L, sale.totalAmountRial);
        assertEquals(Long.valueOf(0L), sale.balanceAfterSaleRial);
        assertEquals(120_000L, (long) offMain(
                () -> database().paymentDao().getTotalPaymentsForSale(saleId)));
    }

    @Test
    public void registrationChecksShowTheirMessagesAndSaveNothing() throws Exception {
        CustomerEntity customer = customer("Babak Nouri", null);
        SaleRegistrationActivity activity =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        View submit = screen.findViewById(R.id.button_submit_sale);
        TextView error = screen.findViewById(R.id.text_error);
        // Submit starts disabled while the screen has no item.
        assertFalse(submit.isEnabled());

        addItem(screen, "Lentils", "1", "30000");
        submit.performClick();
        // With an item but no customer, submit is refused with this message.
        assertEquals("یک مشتری انتخاب کنید یا مشتری جدید بسازید.", error.getText().toString());

        pickCustomer(screen, "Babak Nouri");
        SaleItemEditorView row = (SaleItemEditorView)
                ((LinearLayout) screen.findViewById(R.id.container_items)).getChildAt(0);
        // Once a customer is picked, clearing the unit price gives the required-price error
        // instead.
        row.getUnitPriceInput().setText("");
        submit.performClick();
        assertEquals(activity.getString(R.string.sale_item_unit_price_required),
                error.getText().toString());

        row.getUnitPriceInput().setText("30000");
        screen.findViewById(R.id.sale_discount_action).performClick();
        type(screen, R.id.sale_discount_input, "30000");
        // A 30,000 discount equals the 30,000 total, and submit stays disabled while it stands.
        assertFalse(submit.isEnabled());
        type(screen, R.id.sale_discount_input, "");
        screen.findViewById(R.id.sale_receipt_partial).performClick();
        // 40,000 received against a 30,000 total is refused.
        type(screen, R.id.input_sale_payment, "40000");
        submit.performClick();
        assertEquals(activity.getString(R.string.sale_payment_exceeds_total),
                error.getText().toString());
        // None of the refused submits posted a sale.
        assertEquals(0, countSales(customer));
    }

    @Test
    public void keepsResumesAndDiscardsTheDraft() {
        SaleRegistrationActivity first =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        addItem(first.findViewById(android.R.id.content), "Tea box", "1", "50000");
        // Leaving through a navigation tab keeps the unsaved row as a draft.
        first.findViewById(R.id.navigation_history).performClick();
        assertEquals(ActivityHistoryActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // A new screen restores the draft's single row.
        SaleRegistrationActivity resumed =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        LinearLayout rows = resumed.findViewById(R.id.container_items);
        assertEquals(1, rows.getChildCount());
        assertEquals("Tea box", ((SaleItemEditorView) rows.getChildAt(0))
                .getDescriptionInput().getText().toString());

        // Discarding asks for confirmation, then restarts the screen and clears the stored draft,
        // so the next screen opens with an empty first row.
        resumed.findViewById(R.id.sale_discard_draft).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(resumed::isFinishing);
        assertEquals(SaleRegistrationActivity.class.getName(),
                shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());
        assertNull(new SaleDraftSessionStore(resumed).restore());
        SaleRegistrationActivity fresh =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        assertFalse(((SaleItemEditorView) ((LinearLayout) fresh.findViewById(R.id.container_items))
                .getChildAt(0)).hasUserContent());
    }

    @Test
    public void interruptedSaveIsRecoveredWithoutPostingTwice() throws Exception {
        CustomerEntity customer = customer("Nima Sadeghi", null);
        ActivityController<SaleRegistrationActivity> controller = Robolectric.buildActivity(
                SaleRegistrationActivity.class, new Intent()
                        .putExtra(SaleRegistrationActivity.EXTRA_CUSTOMER_ID, customer.id))
                .setup();
        SaleRegistrationActivity saving = controller.get();
        View screen = saving.findViewById(android.R.id.content);
        // The customer comes in through the intent extra, so only an item is needed before submit.
        addItem(screen, "Dates", "1", "70000");
        await(() -> screen.findViewById(R.id.button_submit_sale).isEnabled());
        screen.findViewById(R.id.button_submit_sale).performClick();
        // The sale is written, but the process ends before the screen hears of it.
        for (int i = 0; i < 400 && countSales(customer) == 0; i++) Thread.sleep(25);
        assertFalse(saving.isFinishing());
        controller.pause().stop();

        SaleRegistrationActivity restarted =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        // A fresh screen finds the finished save and goes straight to its confirmation. The count
        // of 1 and the matching id prove nothing was posted twice.
        await(restarted::isFinishing);
        Intent confirmation = shadowOf(restarted).getNextStartedActivity();
        assertEquals(SaleConfirmationActivity.class.getName(),
                confirmation.getComponent().getClassName());
        assertEquals(1, countSales(customer));
        SaleEntity sale = offMain(() -> database().saleDao().getByCustomerId(customer.id)).get(0);
        assertEquals(sale.id, confirmation.getLongExtra(SaleConfirmationActivity.EXTRA_SALE_ID, 0));
    }

    @Test
    public void showsSaleDetailFromHistory() throws Exception {
        CustomerEntity customer = customer("Sima Jafari", "09120000002");
        // 3 × 90,000 = 270,000 with 100,000 received, so the detail shows 170,000 remaining and a
        // receipt row of 100,000.
        long saleId = sale(customer, "Pistachio pack", 3, 90_000L, 100_000L);
        SaleEntity sale = offMain(() -> database().saleDao().getById(saleId));

        SaleConfirmationActivity detail = openDetail(saleId);
        TextView total = detail.findViewById(R.id.invoice_reference_total);
        await(total::isShown);
        // The total is formatted with formatRial, while the remaining amount and receipt rows use
        // SourceSaleStyle.number.
        assertEquals(ir.evrario.util.MoneyUtils.formatRial(270_000L), total.getText().toString());
        assertEquals(SourceSaleStyle.number(170_000L),
                ((TextView) detail.findViewById(R.id.invoice_reference_remaining)).getText()
                        .toString());
        assertEquals("Sima Jafari",
                ((TextView) detail.findViewById(R.id.text_customer_name)).getText().toString());
        // text gathers every text in the subtree, so the invoice number and item name may sit in
        // any child view.
        assertTrue(text(detail.findViewById(R.id.sale_detail_header))
                .contains(ir.evrario.util.PersianDigits.localize(sale.invoiceNumber)));
        assertTrue(text(detail.findViewById(R.id.container_confirmation_items))
                .contains("Pistachio pack"));
        assertTrue(text(detail.findViewById(R.id.invoice_receipt_rows))
                .contains(SourceSaleStyle.number(100_000L)));
    }

    @Test
    public void editsSaleOnlyWhileItsReceiptsFitTheNewTotal() throws Exception {
        CustomerEntity customer = customer("Omid Karimi", null);
        // 2 × 100,000 = 200,000, with 150,000 already received.
        long saleId = sale(customer, "Honey jar", 2, 100_000L, 150_000L);
        SaleConfirmationActivity detail = openDetail(saleId);
        await(() -> detail.findViewById(R.id.card_sale_summary).isShown());
        detail.findViewById(R.id.button_edit_sale).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        SaleRegistrationActivity editor =
                Robolectric.buildActivity(SaleRegistrationActivity.class, edit).setup().get();
        View submit = editor.findViewById(R.id.button_submit_sale);
        await(submit::isEnabled);

        // One jar makes 100,000, less than the 150,000 already received: saving is refused.
        changeFirstItem(editor, "1", null);
        // One jar at 100,000 is below the 150,000 received, so submit is disabled and the coverage
        // panel shows.
        assertFalse(submit.isEnabled());
        assertTrue(editor.findViewById(R.id.sale_edit_coverage_panel).isShown());

        // One unit at 180,000 covers the receipts; saving then goes through a confirmation dialog.
        changeFirstItem(editor, "1", "180000");
        assertTrue(submit.isEnabled());
        submit.performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(editor::isFinishing);
        SaleWithItems saved = offMain(() -> database().saleDao().getSaleWithItemsById(saleId));
        assertEquals(180_000L, saved.sale.totalAmountRial);
        assertEquals(1L, saved.items.get(0).quantity);
        assertEquals(180_000L, saved.items.get(0).unitPriceRial);
    }

    @Test
    public void editIsRefusedWhenReceiptsTakenMeanwhileExceedTheNewTotal() throws Exception {
        CustomerEntity customer = customer("Reza Tavakoli", null);
        // The total is 200,000 with 50,000 received; one unit makes 100,000, which still covers
        // it.
        long saleId = sale(customer, "Walnuts", 2, 100_000L, 50_000L);
        SaleRegistrationActivity editor = Robolectric.buildActivity(SaleRegistrationActivity.class,
                new Intent().putExtra(SaleRegistrationActivity.EXTRA_EDIT_SALE_ID, saleId))
                .setup().get();
        View submit = editor.findViewById(R.id.button_submit_sale);
        await(submit::isEnabled);
        changeFirstItem(editor, "1", null);
        assertTrue(submit.isEnabled());
        PaymentEntity receipt = new PaymentEntity();
        receipt.customerId = customer.id;
        receipt.saleId = saleId;
        // This 80,000 receipt, written behind the open editor, brings receipts to 130,000, above
        // the new 100,000 total.
        receipt.amountRial = 80_000L;
        receipt.paymentMethod = "CASH";
        receipt.paymentDate = receipt.createdAt = receipt.updatedAt = System.currentTimeMillis();
        offMain(() -> database().paymentDao().insertReceipt(receipt));

        // The save checks against the receipts in the database, so it refuses with the edit error,
        // the editor stays open and the stored total stays 200,000.
        submit.performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView error = editor.findViewById(R.id.text_error);
        await(error::isShown);
        assertEquals(editor.getString(R.string.sale_edit_payment_exceeds_total),
                error.getText().toString());
        assertFalse(editor.isFinishing());
        assertEquals(200_000L, offMain(() -> database().saleDao().getById(saleId)).totalAmountRial);
    }

    @Test
    public void cancelsSaleWithAReason() throws Exception {
        CustomerEntity customer = customer("Leila Moradi", null);
        long saleId = sale(customer, "Olive oil", 1, 60_000L, 0L);
        SaleConfirmationActivity detail = openDetail(saleId);
        await(() -> detail.findViewById(R.id.card_sale_summary).isShown());
        detail.findViewById(R.id.button_cancel_sale).performClick();
        View panel = dialog().getWindow().getDecorView();
        // The reason is typed with spaces around it; both the stored and the shown reason are
        // trimmed.
        type(panel, R.id.source_cancel_reason_input, "  Returned unopened ");
        panel.findViewById(R.id.source_cancel_submit).performClick();

        await(() -> detail.findViewById(R.id.text_sale_cancelled_status).isShown());
        SaleEntity sale = offMain(() -> database().saleDao().getById(saleId));
        // Cancelling sets cancelledAt and keeps the reason, and the detail screen shows a
        // cancelled status that includes it.
        assertNotNull(sale.cancelledAt);
        assertEquals("Returned unopened", sale.cancellationReason);
        assertTrue(text(detail.findViewById(R.id.text_sale_cancelled_status))
                .contains("Returned unopened"));
    }

    /**
     * Opens the detail screen as if reached from the global history list.
     */
    private static SaleConfirmationActivity openDetail(long saleId) {
        return Robolectric.buildActivity(SaleConfirmationActivity.class, new Intent()
                .putExtra(SaleConfirmationActivity.EXTRA_SALE_ID, saleId)
                .putExtra(SaleConfirmationActivity.EXTRA_ENTRY_SOURCE,
                        SaleDetailEntrySource.GLOBAL_HISTORY.value)).setup().get();
    }

    /** Opens the first row in the item picker and changes its quantity and, if given, price. */
    private static void changeFirstItem(Activity editor, String quantity, String price) {
        SaleItemEditorView row = (SaleItemEditorView)
                ((LinearLayout) editor.findViewById(R.id.container_items)).getChildAt(0);
        // Tapping the description opens the item picker for that row instead of editing the row
        // inline.
        row.getDescriptionInput().performClick();
        View picker = dialog().getWindow().getDecorView();
        type(picker, R.id.sale_picker_quantity, quantity);
        // With a null price, the row's existing price is kept.
        if (price != null) type(picker, R.id.sale_picker_price, price);
        picker.findViewById(R.id.sale_picker_confirm).performClick();
    }

    private static int countSales(CustomerEntity customer) {
        try {
            // offMain's checked exception is wrapped in AssertionError, so the helper can be
            // called without declaring one.
            return offMain(() -> database().saleDao().getByCustomerId(customer.id)).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View view) {
        // Walks depth-first, appending each TextView's text and a newline, with children in order.
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(text(group.getChildAt(i)));
        }
        return all.toString();
    }

    private static CustomerEntity customer(String name, String phone) throws Exception {
        long now = System.currentTimeMillis();
        CustomerEntity customer = new CustomerEntity();
        // A random code keeps each customer distinct across tests.
        customer.customerCode = "C-" + UUID.randomUUID();
        customer.name = name;
        customer.phone = phone;
        customer.createdAt = now;
        customer.updatedAt = now;
        // The customer is saved through the import path, and its new id is written back onto the
        // entity.
        customer.id = offMain(() -> database().customerDao().createImportedCustomer(customer));
        return customer;
    }

    /** Posts a one-line sale, with a receipt at the sale when paid is positive. */
    private static long sale(CustomerEntity customer, String item, long quantity, long price,
                             long paid) throws Exception {
        long now = System.currentTimeMillis();
        SaleEntity sale = new SaleEntity();
        sale.customerId = customer.id;
        sale.saleDate = now;
        sale.createdAt = now;
        sale.updatedAt = now;
        SaleItemEntity line = new SaleItemEntity();
        line.description = item;
        line.quantity = quantity;
        line.unitPriceRial = price;
        line.createdAt = now;
        line.updatedAt = now;
        PaymentEntity payment = null;
        // When paid is zero or less, no receipt is passed, so the sale is posted unpaid.
        if (paid > 0) {
            payment = new PaymentEntity();
            payment.amountRial = paid;
            payment.paymentDate = now;
            payment.createdAt = now;
            payment.updatedAt = now;
        }
        // This effectively final copy lets the lambda capture the receipt.
        PaymentEntity receipt = payment;
        // Each post uses a fresh random UUID string as its first argument, so no two fixtures
        // share it.
        return offMain(() -> new SaleSubmission(database()).post(UUID.randomUUID().toString(),
                null, sale, Collections.singletonList(line), receipt));
    }

    private static Dialog dialog() {
        // Fails at once if no dialog has been shown, rather than failing later on a null
        // dereference.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The first view under root whose content description starts with the given text. */
    private static View described(View root, String start) {
        CharSequence description = root.getContentDescription();
        // The root is checked before its children, so a matching container wins over matches
        // inside it.
        if (description != null && description.toString().startsWith(start)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks a saved customer through the customer picker. */
    private static void pickCustomer(View screen, String name) {
        screen.findViewById(R.id.sale_customer_selector).performClick();
        View picker = dialog().getWindow().getDecorView();
        type(picker, R.id.sale_customer_picker_search, name);
        // Search results appear asynchronously, so the row is awaited before it is clicked.
        await(() -> described(picker, name + "،") != null);
        described(picker, name + "،").performClick();
    }

    /** Adds one line through the item picker: search the name, take the row, price it. */
    private static void addItem(View screen, String name, String quantity, String price) {
        screen.findViewById(R.id.button_add_item).performClick();
        View picker = dialog().getWindow().getDecorView();
        type(picker, R.id.sale_picker_query, name);
        // Unlike pickCustomer, this does not wait, so the row must already be present right after
        // the query is typed.
        described(picker, name + "،").performClick();
        type(picker, R.id.sale_picker_quantity, quantity);
        type(picker, R.id.sale_picker_price, price);
        picker.findViewById(R.id.sale_picker_confirm).performClick();
    }
}
