/*
 * Exercises each customer screen: the list with its search and balance filters, creation with a
 * credit opening balance, and the statement with running balances. It also covers the contact
 * intents, the information screen and editing. Customers, sales and payments are written straight
 * to the database through LedgerTestSupport helpers. Screens are reached by clicking and then
 * building the next activity from the Intent each click started, and asynchronous loads are
 * awaited by polling a view. Where a screen writes, the row is read back from the database, and
 * the navigation helpers stay package-visible for CustomerCheckBranchesTest.
 */
package ir.evrario.ui.customer;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.customer;
import static ir.evrario.LedgerTestSupport.database;
import static ir.evrario.LedgerTestSupport.input;
import static ir.evrario.LedgerTestSupport.offMain;
import static ir.evrario.LedgerTestSupport.stored;
import static ir.evrario.LedgerTestSupport.text;
import static ir.evrario.LedgerTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ir.evrario.R;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.ui.payment.PaymentDetailActivity;
import ir.evrario.ui.sale.SaleConfirmationActivity;
import ir.evrario.ui.sale.SaleRegistrationActivity;
import ir.evrario.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Each customer job driven through its screens, reading the ledger back where it writes. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    @Test
    public void listSearchesAndFiltersCustomersByBalance() throws Exception {
        // The unique tag shared by all three names lets the search isolate these rows from others
        // in the process-wide database.
        String tag = unique("Browse");
        // The last argument is the opening balance: positive owes, negative is credit and zero is
        // settled. The chips below split these one per row.
        CustomerEntity debtor = customer(tag + " Debtor", "0911", 5_000L);
        CustomerEntity creditor = customer(tag + " Creditor", "0912", -3_000L);
        CustomerEntity settled = customer(tag + " Settled", "0913", 0L);

        CustomerListActivity list = fromLauncher();
        assertTrue(list.findViewById(R.id.navigation_customers).isSelected());
        ((EditText) list.findViewById(R.id.input_customer_search)).setText(tag);
        LinearLayout rows = list.findViewById(R.id.container_customers);
        // Rows load asynchronously, so the test waits until the container is shown with all three
        // tagged rows.
        await(() -> rows.getVisibility() == View.VISIBLE && rowNames(rows).size() == 3);

        // Each chip keeps the search text and leaves only the customer whose balance sign matches
        // it.
        chip(list, "DEBT").performClick();
        assertEquals(Collections.singletonList(debtor.name), rowNames(rows));
        chip(list, "CREDIT").performClick();
        assertEquals(Collections.singletonList(creditor.name), rowNames(rows));
        chip(list, "SETTLED").performClick();
        assertEquals(Collections.singletonList(settled.name), rowNames(rows));

        // After the SETTLED filter the only row is the settled customer, so clicking the first row
        // must open that customer's detail.
        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(CustomerDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(settled.id, opened.getLongExtra(CustomerDetailActivity.EXTRA_CUSTOMER_ID, 0L));
    }

    @Test
    public void createSavesCustomerWithCreditOpeningAndWarnsOfSamePhone() throws Exception {
        // The random phone digits tie the same-phone warning to the customer made on the next
        // line.
        String phone = "0935" + System.nanoTime() % 10_000_000L;
        CustomerEntity existing = customer(unique("Existing"), phone, 0L);
        CustomerListActivity list = fromLauncher();
        list.findViewById(R.id.button_add_customer).performClick();
        CustomerCreateActivity create = Robolectric.buildActivity(CustomerCreateActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // Saving with an empty name is refused with this message.
        create.findViewById(R.id.button_save_customer).performClick();
        assertEquals(create.getString(R.string.customer_create_name_required),
                text(create, R.id.customer_create_name_error));

        String name = unique("Created");
        // The name is padded with spaces to check that it is stored trimmed.
        input(create, R.id.input_customer_name).setText("  " + name + " ");
        input(create, R.id.input_customer_phone).setText(phone);
        TextView duplicate = create.findViewById(R.id.customer_create_duplicate);
        await(() -> duplicate.getVisibility() == View.VISIBLE);
        // The warning names the existing customer but does not stop the save that follows.
        assertTrue(duplicate.getText().toString().contains(existing.name));

        // The details toggle is clicked before the address, note and opening fields are filled.
        create.findViewById(R.id.customer_create_details_toggle).performClick();
        input(create, R.id.input_customer_address).setText("Tabriz");
        input(create, R.id.input_customer_note).setText("Wholesale");
        input(create, R.id.input_customer_opening).setText("250000");
        // Marking the opening as credit stores it negated, so 250000 entered becomes -250,000.
        create.findViewById(R.id.customer_opening_credit).performClick();
        create.findViewById(R.id.button_save_customer).performClick();
        // The test waits for the screen to finish before it reads the result Intent and the stored
        // row.
        await(create::isFinishing);

        Intent result = shadowOf(create).getResultIntent();
        assertTrue(result.getBooleanExtra(CustomerCreateActivity.EXTRA_CREATED, false));
        CustomerEntity saved = stored(result.getLongExtra(
                CustomerCreateActivity.EXTRA_SELECTED_CUSTOMER_ID, 0L));
        assertEquals(name, saved.name);
        assertEquals(phone, saved.phone);
        assertEquals("Tabriz", saved.address);
        assertEquals("Wholesale", saved.note);
        assertEquals(-250_000L, saved.openingBalanceRial);
        assertNotNull(saved.openingRecordedAt);
        // After creating, the screen also starts sale registration for the new customer's id.
        Intent sale = shadowOf(create).getNextStartedActivity();
        assertEquals(SaleRegistrationActivity.class.getName(), sale.getComponent().getClassName());
        assertEquals(saved.id, sale.getLongExtra("ir.evrario.extra.SALE_CUSTOMER_ID", 0L));
    }

    @Test
    public void statementShowsRunningBalanceFiltersOrdersAndOpensEntries() throws Exception {
        // An opening of 1,000, then a 5,000 sale and a 2,000 payment, give running balances of
        // 1,000 + 5,000 = 6,000 and 6,000 − 2,000 = 4,000.
        CustomerEntity customer = customer(unique("Statement"), "0914", 1_000L);
        long saleId = sale(customer.id, 1_700_000_100_000L, 5_000L);
        long paymentId = payment(customer.id, 1_700_000_200_000L, 2_000L);

        CustomerDetailActivity detail = detail(customer.id);
        // The summary must show the current balance of 4,000, and it is searched through the text
        // of all its child views.
        assertTrue(texts(detail.findViewById(R.id.customer_balance_summary))
                .contains(MoneyUtils.formatRial(4_000L)));
        ListView history = detail.findViewById(R.id.customer_detail_scroll);
        // Newest first is the default order, so the payment's 4,000 is listed before the sale's
        // 6,000.
        assertEquals(List.of(4_000L, 6_000L), balances(history));

        LinearLayout filter = detail.findViewById(R.id.customer_history_filter);
        // The second chip leaves only the sale row. That row keeps its running value of 6,000
        // rather than being recomputed over the filtered rows.
        filter.getChildAt(1).performClick();
        assertEquals(List.of(6_000L), balances(history));
        // The first chip brings all rows back before the order dialog switches to oldest first.
        filter.getChildAt(0).performClick();
        detail.findViewById(R.id.button_history_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.order_oldest_first).performClick();
        assertEquals(List.of(6_000L, 4_000L), balances(history));

        // There is one header position, so in oldest-first order adapter positions 1 and 2 are the
        // sale and the payment. Clicking each one opens its own screen with its id.
        history.getAdapter().getView(1, null, history).performClick();
        Intent sale = shadowOf(detail).getNextStartedActivity();
        assertEquals(SaleConfirmationActivity.class.getName(), sale.getComponent().getClassName());
        assertEquals(saleId, sale.getLongExtra("ir.evrario.extra.SALE_ID", 0L));
        history.getAdapter().getView(2, null, history).performClick();
        Intent payment = shadowOf(detail).getNextStartedActivity();
        assertEquals(PaymentDetailActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(paymentId, payment.getLongExtra("ir.evrario.extra.PAYMENT_ID", 0L));
    }

    @Test
    public void callAndTextOpenTheDialerAndMessages() throws Exception {
        // The stored phone keeps a space and a dash, and both intents carry it with those
        // separators removed.
        CustomerDetailActivity detail = detail(customer(unique("Contact"), "0912 345-6789", 0L).id);

        detail.findViewById(R.id.button_call_customer).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:09123456789", call.getData().toString());
        detail.findViewById(R.id.button_message_customer).performClick();
        Intent text = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:09123456789", text.getData().toString());
    }

    @Test
    public void informationShowsTheCustomerAndCopiesItsCode() throws Exception {
        // A negative opening of -7,000 is shown as the amount 7,000 followed by the credit label.
        CustomerEntity customer = customer(unique("Info"), "0915", -7_000L);
        CustomerInformationActivity information = information(detail(customer.id));

        assertEquals(customer.name, text(information, R.id.customer_information_name));
        assertEquals(MoneyUtils.formatRial(7_000L) + " · "
                        + information.getString(R.string.balance_credit),
                text(information, R.id.customer_information_opening_amount));
        // Copying puts the customer code on the system clipboard and makes a feedback view
        // visible.
        information.findViewById(R.id.customer_information_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager)
                information.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(customer.customerCode,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE,
                information.findViewById(R.id.customer_information_feedback).getVisibility());
    }

    @Test
    public void editSavesNewContactDetails() throws Exception {
        CustomerEntity customer = customer(unique("Edit"), "0916", 0L);
        CustomerEditActivity edit = edit(information(detail(customer.id)));

        String name = unique("Edited");
        input(edit, R.id.input_customer_name).setText(name);
        input(edit, R.id.input_customer_phone).setText("09170000000");
        input(edit, R.id.input_customer_address).setText("Shiraz");
        edit.findViewById(R.id.customer_edit_save).performClick();
        // The screen finishes with RESULT_OK, and the customer code must come back unchanged.
        await(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        CustomerEntity saved = stored(customer.id);
        assertEquals(name, saved.name);
        assertEquals("09170000000", saved.phone);
        assertEquals("Shiraz", saved.address);
        assertEquals(customer.customerCode, saved.customerCode);
    }

    /** The launcher's bottom navigation opens the customer list. */
    static CustomerListActivity fromLauncher() {
        SaleRegistrationActivity launcher =
                Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        launcher.findViewById(R.id.navigation_customers).performClick();
        Intent customers = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CustomerListActivity.class.getName(), customers.getComponent().getClassName());
        // Robolectric only records a started Intent and does not launch it, so the list is built
        // from it here; the helpers below do the same.
        return Robolectric.buildActivity(CustomerListActivity.class, customers).setup().get();
    }

    /**
     * Builds the detail screen for an id and waits until its information button is enabled, which
     * the tests take as the customer having loaded.
     */
    static CustomerDetailActivity detail(long customerId) {
        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class,
                new Intent().putExtra(CustomerDetailActivity.EXTRA_CUSTOMER_ID, customerId))
                .setup().get();
        await(() -> detail.findViewById(R.id.button_customer_information).isEnabled());
        return detail;
    }

    /**
     * Opens the information screen from a loaded detail screen and waits for its content scroll to
     * become visible.
     */
    static CustomerInformationActivity information(CustomerDetailActivity detail) {
        detail.findViewById(R.id.button_customer_information).performClick();
        CustomerInformationActivity information = Robolectric.buildActivity(
                CustomerInformationActivity.class, shadowOf(detail).getNextStartedActivity())
                .setup().get();
        await(() -> information.findViewById(R.id.customer_information_scroll).getVisibility()
                == View.VISIBLE);
        return information;
    }

    /**
     * Opens the edit screen from the information screen and waits for its form to become visible,
     * so fields are filled only after loading.
     */
    static CustomerEditActivity edit(CustomerInformationActivity information) {
        information.findViewById(R.id.customer_information_edit).performClick();
        CustomerEditActivity edit = Robolectric.buildActivity(CustomerEditActivity.class,
                shadowOf(information).getNextStartedActivity()).setup().get();
        await(() -> edit.findViewById(R.id.customer_edit_scroll).getVisibility() == View.VISIBLE);
        return edit;
    }

    /**
     * Chips are found by the tag customer-filter- followed by the filter name, searched across the
     * whole window.
     */
    private static View chip(Activity activity, String filter) {
        return activity.getWindow().getDecorView().findViewWithTag("customer-filter-" + filter);
    }

    /**
     * Only CustomerSourceRow children are counted, which skips any other views in the container.
     * The name is the part of each row's content description before the first Arabic comma.
     */
    private static List<String> rowNames(LinearLayout rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof CustomerSourceRow) {
                names.add(rows.getChildAt(i).getContentDescription().toString().split("،")[0]);
            }
        }
        return names;
    }

    /** Balance after each listed statement row, in display order. */
    private static List<Long> balances(ListView history) {
        List<Long> balances = new ArrayList<>();
        // The adapter counts the ListView's header views too, so the loop starts past them and
        // casts each remaining item to a statement item.
        for (int i = history.getHeaderViewsCount(); i < history.getAdapter().getCount(); i++) {
            balances.add(((StatementSections.Item) history.getAdapter().getItem(i))
                    .entry.balanceAfterRial);
        }
        return balances;
    }

    /**
     * Collects the text of a view tree depth-first, one line per child, so a summary can be
     * searched without knowing its layout.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i))).append('\n');
        }
        return out.toString();
    }

    /**
     * Inserts a sale with one item priced at the whole total, so the sale total and the item
     * amount agree. The date doubles as both timestamps.
     */
    private static long sale(long customerId, long date, long total) throws Exception {
        SaleEntity sale = new SaleEntity();
        sale.customerId = customerId;
        sale.invoiceNumber = unique("INV-");
        sale.saleDate = date;
        sale.totalAmountRial = total;
        sale.createdAt = date;
        sale.updatedAt = date;
        // The item needs the sale's generated id, so the two inserts run in this order.
        long id = offMain(() -> database().saleDao().insert(sale));
        SaleItemEntity item = new SaleItemEntity();
        item.saleId = id;
        item.description = "Rice";
        item.quantity = 1;
        item.unitPriceRial = total;
        item.amountRial = total;
        offMain(() -> database().saleItemDao().insert(item));
        return id;
    }

    /**
     * Inserts a cash payment linked to the customer alone, with no sale set on it, and returns its
     * generated id.
     */
    private static long payment(long customerId, long date, long amount) throws Exception {
        PaymentEntity payment = new PaymentEntity();
        payment.customerId = customerId;
        payment.amountRial = amount;
        payment.paymentDate = date;
        payment.paymentMethod = "CASH";
        payment.createdAt = date;
        return offMain(() -> database().paymentDao().insert(payment));
    }
}
