/*
 * Exercises the ledger's Room DAOs and SaleSubmission against the app's shared database. It covers
 * saving and reading customers, posting a sale with items and a payment, refusing bad writes
 * without changing what is stored, and migrating a version 4 file. Every call goes through
 * offMain, because Room refuses the main thread. The database outlives each test, so customer
 * codes come from random UUIDs and checks look for one id within a list rather than exact counts.
 * The helpers fix times at 1,000 and 2,000 so stored times can be compared exactly.
 */
package ir.evrario.data.local;

import static ir.evrario.LedgerTestSupport.awaitLedgerGateFree;
import static ir.evrario.LedgerTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.relation.SaleWithItems;
import ir.evrario.domain.customer.CustomerEditException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Writes and reads the ledger through the app's DAOs, off the main thread as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class LedgerDatabaseTest {
    /**
     * The app-wide instance from getInstance, whose rows outlive each test.
     */
    private AppDatabase database;

    @Before
    public void openDatabase() {
        database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void customerIsSavedAndFoundAgain() throws Exception {
        // A random code keeps this customer apart from rows left by earlier tests.
        String code = UUID.randomUUID().toString();
        CustomerEntity customer = customer(code, "  Sara Karimi ", 250_000L);
        customer.phone = "09121234567";
        customer.address = "Tabriz";
        customer.note = "Wholesale";
        // The import trims the name: "  Sara Karimi " is read back as "Sara Karimi".
        long id = offMain(() -> database.customerDao().createImportedCustomer(customer));

        CustomerEntity found = offMain(() -> database.customerDao().getById(id));
        assertEquals(code, found.customerCode);
        assertEquals("Sara Karimi", found.name);
        assertEquals("09121234567", found.phone);
        assertEquals("Tabriz", found.address);
        assertEquals("Wholesale", found.note);
        assertEquals(250_000L, found.openingBalanceRial);
        // The opening balance is nonzero, so the helper set its recorded time to 1,000, and it
        // comes back as given.
        assertEquals(Long.valueOf(1_000L), found.openingRecordedAt);
        assertEquals(1_000L, found.createdAt);
        // The same row is reachable by its code, by searching its address, and in the full list.
        assertEquals(id, offMain(() -> database.customerDao().getByCode(code)).id);
        assertTrue(ids(offMain(() -> database.customerDao().search("Tabriz"))).contains(id));
        assertTrue(ids(offMain(() -> database.customerDao().listCustomers())).contains(id));

        // An edit from the current snapshot is stored trimmed, blanks as null, and its time never
        // goes backwards.
        offMain(() -> database.customerDao()
                .editContactMetadata(found, "Sara K.", "0912", " Urmia ", " ", 500L));
        CustomerEntity edited = offMain(() -> database.customerDao().getById(id));
        assertEquals("Sara K.", edited.name);
        assertEquals("0912", edited.phone);
        assertEquals("Urmia", edited.address);
        // The note, a single space, is blank and stored as null. " Urmia " is trimmed to "Urmia".
        assertNull(edited.note);
        // The edit was given time 500, earlier than the stored 1,000, so updatedAt becomes 1,001,
        // one past the stored time, instead of moving backwards.
        assertEquals(1_001L, edited.updatedAt);
    }

    @Test
    public void saleWithItemsAndPaymentReadsBack() throws Exception {
        CustomerEntity buyer = customer(UUID.randomUUID().toString(), "Reza", 0L);
        // The sale leaves its customer id, total and balances unset; posting fills them from the
        // items, the payment and the buyer.
        SaleEntity sale = new SaleEntity();
        sale.saleDate = 2_000L;
        sale.invoiceDiscountRial = 5_000L;
        sale.note = "Counter";
        sale.createdAt = 2_000L;
        sale.updatedAt = 2_000L;
        // Items carry only quantity and unit price. Each line's amount is worked out on posting,
        // for example 2 × 40,000 = 80,000 for Rice.
        List<SaleItemEntity> items = Arrays.asList(item("Rice", 2, 40_000L), item("Tea", 1, 25_000L));
        PaymentEntity payment = new PaymentEntity();
        payment.amountRial = 60_000L;
        payment.paymentDate = 2_000L;
        payment.paymentMethod = "CASH";
        payment.createdAt = 2_000L;
        payment.updatedAt = 2_000L;
        SaleSubmission submission = new SaleSubmission(database);
        String request = UUID.randomUUID().toString();
        // The buyer has no id yet. Posting inserts it together with the sale and sets buyer.id,
        // which the checks below read. The request id is reused later to show that a retry does
        // not post the sale twice.
        long saleId = offMain(() -> submission.post(request, buyer, sale, items, payment));

        SaleWithItems stored = offMain(() -> database.saleDao().getSaleWithItemsById(saleId));
        assertEquals(buyer.id, stored.sale.customerId);
        // The total is the sum of the lines, 80,000 + 25,000 = 100,000, with the 5,000 discount
        // stored in its own field.
        assertEquals(100_000L, stored.sale.totalAmountRial);
        assertEquals(5_000L, stored.sale.invoiceDiscountRial);
        assertEquals(Long.valueOf(0L), stored.sale.previousBalanceRial);
        // From a previous balance of 0, the balance after the sale is 40,000, which is 100,000
        // less the 60,000 paid.
        assertEquals(Long.valueOf(40_000L), stored.sale.balanceAfterSaleRial);
        assertEquals("Counter", stored.sale.note);
        assertEquals(2, stored.items.size());
        assertEquals("Rice", stored.items.get(0).description);
        assertEquals(2L, stored.items.get(0).quantity);
        assertEquals(80_000L, stored.items.get(0).amountRial);
        assertEquals(25_000L, stored.items.get(1).amountRial);
        List<PaymentEntity> payments = offMain(() -> database.paymentDao().getBySaleId(saleId));
        assertEquals(1, payments.size());
        assertEquals(60_000L, payments.get(0).amountRial);
        assertEquals("CASH", payments.get(0).paymentMethod);
        // The payment is linked both to the sale and to the newly created buyer.
        assertEquals(buyer.id, payments.get(0).customerId);
        assertEquals("Reza", offMain(() -> database.customerDao().getById(buyer.id)).name);
        // A retried request returns the first sale instead of posting it again.
        assertEquals(saleId, (long) offMain(() -> submission.post(request, null, sale, items, null)));
        assertEquals(1, offMain(() -> database.saleDao().getByCustomerId(buyer.id)).size());
    }

    @Test
    public void daoRulesRefuseBadWritesAndKeepTheLedger() throws Exception {
        String code = UUID.randomUUID().toString();
        // The id of this customer anchors every refusal check that follows.
        long id = offMain(() -> database.customerDao().createImportedCustomer(customer(code, "Ali", 0L)));
        CustomerEntity stored = offMain(() -> database.customerDao().getById(id));

        // Re-importing equal values gives the same id; other values, a blank name or no code are
        // refused, and a raw insert of a used code hits the unique index.
        assertEquals(id, (long) offMain(() -> database.customerDao()
                .createImportedCustomer(customer(code, "Ali", 0L))));
        // The same code with a different name is refused rather than merged into the existing row.
        assertRefused(IllegalArgumentException.class, () -> database.customerDao()
                .createImportedCustomer(customer(code, "Other", 0L)));
        assertRefused(IllegalArgumentException.class, () -> database.customerDao()
                .createImportedCustomer(customer(UUID.randomUUID().toString(), " ", 0L)));
        // A null code is refused by the import path itself.
        assertRefused(IllegalArgumentException.class, () -> database.customerDao()
                .createImportedCustomer(customer(null, "Ali", 0L)));
        // insert does not go through the import checks, so a reused code fails at the unique index
        // on customer_code as SQLiteConstraintException.
        assertRefused(SQLiteConstraintException.class, () -> database.customerDao()
                .insert(customer(code, "Ali", 0L)));

        // Edits need the current snapshot of an existing customer; the opening balance is fixed.
        CustomerEntity stale = offMain(() -> database.customerDao().getById(id));
        // Setting updatedAt to 999 makes this copy differ from the stored 1,000, so the edit is
        // refused as CHANGED.
        stale.updatedAt = 999L;
        CustomerEditException changed = assertRefused(CustomerEditException.class, () ->
                database.customerDao().editContactMetadata(stale, "New", null, null, null, 5_000L));
        assertEquals(CustomerEditException.Reason.CHANGED, changed.reason);
        CustomerEntity missing = offMain(() -> database.customerDao().getById(id));
        // No row has id Long.MAX_VALUE here, so the edit is refused as NOT_FOUND instead.
        missing.id = Long.MAX_VALUE;
        CustomerEditException notFound = assertRefused(CustomerEditException.class, () ->
                database.customerDao().editContactMetadata(missing, "New", null, null, null, 5_000L));
        assertEquals(CustomerEditException.Reason.NOT_FOUND, notFound.reason);
        CustomerEntity carriedIn = offMain(() -> database.customerDao().getById(id));
        // A plain update that gives a customer stored with a zero balance an opening balance and a
        // recorded time is refused with IllegalArgumentException.
        carriedIn.openingBalanceRial = 1L;
        carriedIn.openingRecordedAt = 1L;
        assertRefused(IllegalArgumentException.class, () -> database.customerDao().update(carriedIn));

        // A sale without items or paid beyond its total is refused, and a sale whose items fail
        // to insert takes its new customer and its sale row back with it.
        SaleEntity sale = new SaleEntity();
        sale.customerId = id;
        // A sale with an empty item list is refused.
        assertRefused(IllegalArgumentException.class, () -> database.saleDao()
                .insertSaleWithItemsAndPayment(null, sale, Collections.emptyList(), null));
        // Paying 10,001 against a single 10,000 line is one rial over the total, so the posting is
        // refused.
        PaymentEntity overpaid = new PaymentEntity();
        overpaid.amountRial = 10_001L;
        assertRefused(IllegalArgumentException.class, () -> new SaleSubmission(database)
                .post(UUID.randomUUID().toString(), null, sale,
                        Collections.singletonList(item("Salt", 1, 10_000L)), overpaid));
        // Neither refused sale left a sale row for this customer.
        assertEquals(0, offMain(() -> database.saleDao().getByCustomerId(id)).size());
        String newCode = UUID.randomUUID().toString();
        List<SaleItemEntity> clashing = Arrays.asList(item("Salt", 1, 10L), item("Oil", 1, 10L));
        // Both items carry id 77,777, so the second item insert breaks the primary key and the
        // whole posting fails as SQLiteConstraintException.
        clashing.get(0).id = 77_777L;
        clashing.get(1).id = 77_777L;
        assertRefused(SQLiteConstraintException.class, () -> new SaleSubmission(database)
                .post(UUID.randomUUID().toString(), customer(newCode, "Nima", 0L),
                        new SaleEntity(), clashing, null));
        // The rollback removed the new customer Nima. No payment, and no change to the first
        // customer, was left behind.
        assertNull(offMain(() -> database.customerDao().getByCode(newCode)));
        assertEquals(0, offMain(() -> database.paymentDao().getByCustomerId(id)).size());
        CustomerEntity unchanged = offMain(() -> database.customerDao().getById(id));
        // The first customer still matches the snapshot read at the start of the test: same name,
        // same updatedAt, opening balance 0.
        assertEquals(stored.name, unchanged.name);
        assertEquals(stored.updatedAt, unchanged.updatedAt);
        assertEquals(0L, unchanged.openingBalanceRial);
    }

    /** A version 4 ledger: one customer, one sale with an item and a payment, a pending marker. */
    private static final String[] VERSION_4_SQL = {
            "CREATE TABLE customers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, customer_code"
                    + " TEXT, name TEXT, phone TEXT, note TEXT, created_at INTEGER NOT NULL,"
                    + " updated_at INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX index_customers_customer_code ON customers (customer_code)",
            "CREATE TABLE sales (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, customer_id INTEGER"
                    + " NOT NULL, invoice_number TEXT, sale_date INTEGER NOT NULL, total_amount_rial"
                    + " INTEGER NOT NULL, previous_balance_rial INTEGER, balance_after_sale_rial"
                    + " INTEGER, note TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,"
                    + " FOREIGN KEY(customer_id) REFERENCES customers(id) ON UPDATE NO ACTION"
                    + " ON DELETE RESTRICT)",
            "CREATE INDEX index_sales_customer_id ON sales (customer_id)",
            "CREATE INDEX index_sales_sale_date ON sales (sale_date)",
            "CREATE INDEX index_sales_invoice_number ON sales (invoice_number)",
            "CREATE INDEX index_sales_created_at ON sales (created_at)",
            "CREATE TABLE sale_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sale_id INTEGER"
                    + " NOT NULL, description TEXT, amount_rial INTEGER NOT NULL, quantity INTEGER"
                    + " NOT NULL DEFAULT 1, unit_price_rial INTEGER NOT NULL DEFAULT 0, created_at"
                    + " INTEGER NOT NULL, updated_at INTEGER NOT NULL, FOREIGN KEY(sale_id)"
                    + " REFERENCES sales(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_sale_items_sale_id ON sale_items (sale_id)",
            "CREATE TABLE payments (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, customer_id"
                    + " INTEGER NOT NULL, sale_id INTEGER, amount_rial INTEGER NOT NULL, payment_date"
                    + " INTEGER NOT NULL, note TEXT, created_at INTEGER NOT NULL, updated_at INTEGER"
                    + " NOT NULL, FOREIGN KEY(customer_id) REFERENCES customers(id) ON UPDATE NO"
                    + " ACTION ON DELETE RESTRICT, FOREIGN KEY(sale_id) REFERENCES sales(id)"
                    + " ON UPDATE NO ACTION ON DELETE SET NULL)",
            "CREATE INDEX index_payments_customer_id ON payments (customer_id)",
            "CREATE INDEX index_payments_sale_id ON payments (sale_id)",
            "CREATE INDEX index_payments_payment_date ON payments (payment_date)",
            "CREATE INDEX index_payments_created_at ON payments (created_at)",
            "CREATE TABLE restore_finalization (id INTEGER NOT NULL, operation_id TEXT NOT NULL,"
                    + " seller_name TEXT NOT NULL, seller_phone TEXT NOT NULL, PRIMARY KEY(id))",
            "INSERT INTO customers VALUES (1, 'c-1', 'Ali', NULL, NULL, 1000, 1000)",
            "INSERT INTO sales VALUES (1, 1, '1', 2000, 30000, 0, 20000, NULL, 2000, 2000)",
            "INSERT INTO sale_items VALUES (1, 1, 'Tea', 30000, 2, 15000, 2000, 2000)",
            "INSERT INTO payments VALUES (1, 1, 1, 10000, 2000, NULL, 2000, 2000)",
            "INSERT INTO restore_finalization VALUES (1, 'op', 'Shop', '0912')"
    };

    @Test
    public void olderDatabaseIsMigratedOnUpdateAndKeepsTheLedger() throws Exception {
        // The app opens a version 4 file left by an earlier release through a new instance, once
        // its own start-up work on the ledger is done.
        awaitLedgerGateFree();
        // AppDatabase keeps its singleton in a static field named instance. Clearing it makes
        // getInstance open the file afresh, and the earlier value is put back in finally.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object previous = instance.get(null);
        instance.set(null, null);
        // The app's database file is deleted and rebuilt by hand with the version 4 schema and
        // rows, then stamped as version 4, so Room has to upgrade it when it opens.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("sabt_it.db");
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : VERSION_4_SQL) old.execSQL(statement);
        old.setVersion(4);
        old.close();
        // getInstance now opens the version 4 file and upgrades it before the first query.
        AppDatabase migrated = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        try {
            CustomerEntity customer = offMain(() -> migrated.customerDao().getById(1L));
            assertEquals("Ali", customer.name);
            // Columns added after version 4 read back with their migrated values: no address,
            // opening balance 0, no cancellation time, discount 0 and no payment method.
            assertNull(customer.address);
            assertEquals(0L, customer.openingBalanceRial);
            SaleWithItems sale = offMain(() -> migrated.saleDao().getSaleWithItemsById(1L));
            assertEquals(30_000L, sale.sale.totalAmountRial);
            assertNull(sale.sale.cancelledAt);
            assertEquals(0L, sale.sale.invoiceDiscountRial);
            assertEquals(2L, sale.items.get(0).quantity);
            assertNull(offMain(() -> migrated.paymentDao().getBySaleId(1L)).get(0).paymentMethod);
            // The version 4 restore_finalization row is read back as the restore marker, and keeps
            // its seller name.
            assertEquals("Shop", offMain(() -> migrated.restoreDao().getMarker()).sellerName);
        } finally {
            // The migrated instance is closed and its file deleted before the earlier singleton is
            // restored.
            migrated.close();
            SQLiteDatabase.deleteDatabase(file);
            instance.set(null, previous);
        }
    }

    /**
     * Fills only the code, name, opening balance and times, and leaves the id unset. The opening
     * time is 1,000 when the balance is nonzero and null when it is zero, matching what the import
     * accepts.
     */
    private static CustomerEntity customer(String code, String name, long openingBalanceRial) {
        CustomerEntity customer = new CustomerEntity();
        customer.customerCode = code;
        customer.name = name;
        customer.openingBalanceRial = openingBalanceRial;
        customer.openingRecordedAt = openingBalanceRial == 0L ? null : 1_000L;
        customer.createdAt = 1_000L;
        customer.updatedAt = 1_000L;
        return customer;
    }

    /**
     * The line amount is left unset; posting a sale works it out from the quantity and unit price.
     */
    private static SaleItemEntity item(String description, long quantity, long unitPriceRial) {
        SaleItemEntity item = new SaleItemEntity();
        item.description = description;
        item.quantity = quantity;
        item.unitPriceRial = unitPriceRial;
        item.createdAt = 2_000L;
        item.updatedAt = 2_000L;
        return item;
    }

    /**
     * Collects the ids so a test can check that one is present, whatever other rows the shared
     * database holds.
     */
    private static List<Long> ids(List<CustomerEntity> customers) {
        Long[] ids = new Long[customers.size()];
        for (int index = 0; index < ids.length; index++) ids[index] = customers.get(index).id;
        return Arrays.asList(ids);
    }

    /**
     * Runs the call through offMain and expects exactly this exception type. offMain rethrows the
     * call's own exception, so assertThrows sees the DAO's or SaleSubmission's exception rather
     * than an ExecutionException.
     */
    private <E extends Exception> E assertRefused(Class<E> type, Callable<?> call) {
        return assertThrows(type, () -> offMain(call));
    }
}
