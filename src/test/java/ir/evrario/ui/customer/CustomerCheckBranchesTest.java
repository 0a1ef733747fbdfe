/*
 * Drives the customer create and edit screens into their rejection paths and checks the message
 * each one shows. The create case also follows the same-phone banner, which ends the screen with
 * the existing customer selected instead of creating one. The edit case changes the row underneath
 * an open edit screen and expects the save to be refused. Navigation reuses CustomerJobsTest's
 * static helpers.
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
import static ir.evrario.ui.customer.CustomerJobsTest.detail;
import static ir.evrario.ui.customer.CustomerJobsTest.edit;
import static ir.evrario.ui.customer.CustomerJobsTest.information;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.evrario.R;
import ir.evrario.data.local.entity.CustomerEntity;

/** The checks the create and edit forms make, with the messages they show. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCheckBranchesTest {

    @Test
    public void createRejectsBadOpeningAndOffersTheCustomerWithTheSamePhone() throws Exception {
        // Up to seven digits from nanoTime make it unlikely that customers left in the
        // process-wide database by other tests share this phone.
        String phone = "0936" + System.nanoTime() % 10_000_000L;
        CustomerEntity existing = customer(unique("Same phone"), phone, 0L);
        CustomerCreateActivity create =
                Robolectric.buildActivity(CustomerCreateActivity.class).setup().get();
        input(create, R.id.input_customer_name).setText(unique("New"));
        // A minus sign inside the amount makes the opening balance invalid, and the save stops
        // with this message.
        input(create, R.id.input_customer_opening).setText("12-3");
        create.findViewById(R.id.button_save_customer).performClick();
        assertEquals(create.getString(R.string.customer_opening_invalid),
                text(create, R.id.customer_opening_error));

        input(create, R.id.input_customer_phone).setText(phone);
        View duplicate = create.findViewById(R.id.customer_create_duplicate);
        // The banner appears after an asynchronous lookup of the typed phone, so the test polls
        // for it.
        await(() -> duplicate.getVisibility() == View.VISIBLE);
        duplicate.performClick();
        // Choosing the existing customer returns it as the selection with EXTRA_CREATED false. It
        // also starts a follow-up screen carrying that customer's code as
        // sale.expectedCustomerCode.
        Intent result = shadowOf(create).getResultIntent();
        assertFalse(result.getBooleanExtra(CustomerCreateActivity.EXTRA_CREATED, true));
        assertEquals(existing.id,
                result.getLongExtra(CustomerCreateActivity.EXTRA_SELECTED_CUSTOMER_ID, 0L));
        assertEquals(existing.customerCode, shadowOf(create).getNextStartedActivity()
                .getStringExtra("sale.expectedCustomerCode"));
    }

    @Test
    public void editRejectsBlankNameAndReportsAChangeMadeMeanwhile() throws Exception {
        CustomerEntity customer = customer(unique("Conflict"), "0917", 0L);
        CustomerEditActivity edit = edit(information(detail(customer.id)));

        // A name of spaces alone counts as blank.
        input(edit, R.id.input_customer_name).setText("  ");
        edit.findViewById(R.id.customer_edit_save).performClick();
        assertEquals(edit.getString(R.string.customer_create_name_required),
                text(edit, R.id.customer_create_name_error));

        String elsewhere = unique("Elsewhere");
        // The change goes through the DAO using the row as it was before, while the edit screen
        // still holds its own earlier load.
        CustomerEntity loaded = stored(customer.id);
        offMain(() -> database().customerDao().editContactMetadata(
                loaded, elsewhere, "0917", null, null, System.currentTimeMillis()));
        input(edit, R.id.input_customer_name).setText(unique("Stale"));
        edit.findViewById(R.id.customer_edit_save).performClick();
        // The save finds the row changed since the screen loaded it. It shows the conflict message
        // and disables saving, and the stored name stays the one written meanwhile.
        await(() -> edit.findViewById(R.id.customer_edit_error).getVisibility() == View.VISIBLE);
        assertEquals(edit.getString(R.string.customer_edit_conflict),
                text(edit, R.id.customer_edit_error));
        assertFalse(edit.findViewById(R.id.customer_edit_save).isEnabled());
        assertEquals(elsewhere, stored(customer.id).name);
    }
}
