/*
 * Robolectric tests of restoring a backup from the chosen backup folder. They cover the full path
 * from "back up now" in settings through `RestoreActivity` to the restored customer list, files
 * refused each with their own message, and restores stopped by a busy ledger gate or a deleted
 * folder. `setUp` empties the process-wide database, serves a temporary folder through
 * `LocalDocumentsProvider` and chooses its "Backups" tree as the backup folder, so every test
 * reads and writes real files in `folder`. `ledger()` renders the rows and seller settings as a
 * canonical payload string, and each test compares these strings to prove whether the ledger
 * changed. The helpers find views by their visible text and click them the way a user would.
 */
package ir.evrario.ui.settings;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.awaitLedgerGateFree;
import static ir.evrario.LedgerTestSupport.chooseFolder;
import static ir.evrario.LedgerTestSupport.find;
import static ir.evrario.LedgerTestSupport.forgetEarlierApplications;
import static ir.evrario.LedgerTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.backup.BackupExporter;
import ir.evrario.backup.BackupSerializer;
import ir.evrario.backup.BackupWriter;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.restore.CurrentLedgerSafetySnapshot;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.stubs.LocalDocumentsProvider;
import ir.evrario.ui.customer.CustomerListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Restore from a backup file in the backup folder (the stand-in documents provider's folder). */
@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {
    /**
     * The root of this folder is what `LocalDocumentsProvider` serves, and `folder` is created
     * inside it.
     */
    @Rule public final TemporaryFolder storage = new TemporaryFolder();
    private SabtItApplication app;
    private AppDatabase database;
    private BusinessSettingsStore business;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = (SabtItApplication) RuntimeEnvironment.getApplication();
        forgetEarlierApplications();
        awaitLedgerGateFree();
        database = AppDatabase.getInstance(app);
        // The database instance is process-wide, so each test starts from empty tables.
        offMain(() -> { database.clearAllTables(); return null; });
        business = new BusinessSettingsStore(app);
        // The folder must exist before its tree URI is chosen, since every backup and safety file
        // is then looked for directly in it.
        folder = storage.newFolder("Backups");
        LocalDocumentsProvider.install(storage.getRoot());
        Uri tree = LocalDocumentsProvider.treeUri("Backups");
        chooseFolder(app, tree);
    }

    @Test
    public void backupFileIsRestoredFromSettingsAndTheRestoredLedgerShows() throws Exception {
        // Seeding happens before the settings screen opens, so the backup it writes contains this
        // ledger.
        seedLedger();
        String before = ledger();
        // The backup is the one "back up now" writes into the folder.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_reference_manage).performClick();
        settings.findViewById(R.id.button_automatic_backup_now).performClick();
        // Waits for exactly one file and a free gate, so the backup has finished writing before it
        // is read or the tables are cleared.
        await(() -> folder.list().length == 1 && !app.getLedgerOperationGate().isBusy());
        File backup = folder.listFiles()[0];
        // Clearing the tables and blanking the seller settings makes the current ledger differ,
        // which proves that the later equality comes from the restore.
        offMain(() -> { database.clearAllTables(); return null; });
        business.save("", "", "");
        assertFalse(ledger().equals(before));

        settings.findViewById(R.id.button_restore_backup).performClick();
        // The restore button starts `RestoreActivity` through an intent; the test builds the
        // screen from that captured intent, as the system would.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), opened.getComponent().getClassName());
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, opened).setup().get();
        review(screen, backup.getName());
        confirm(screen);
        await(() -> shows(screen, R.string.restore_success));

        // Equal canonical payloads mean every row and seller setting came back unchanged.
        assertEquals(before, ledger());
        // Drafts begun on the old ledger stop: the gate carries the revision the restore stored.
        assertEquals(offMain(() -> database.restoreDao().ledgerRevision()),
                app.getLedgerOperationGate().ledgerRevision());
        // Before replacing the ledger, the restore writes one safety copy of the current ledger
        // into the same folder under this prefix.
        String[] safety = folder.list((dir, name) -> name.startsWith("sabt-it-before-restore-"));
        assertEquals(1, safety.length);
        click(screen, getString(R.string.restore_open_restored_data));
        Intent ledgerScreen = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomerListActivity.class.getName(), ledgerScreen.getComponent().getClassName());
        CustomerListActivity customers =
                Robolectric.buildActivity(CustomerListActivity.class, ledgerScreen).setup().get();
        await(() -> find(customers.getWindow().getDecorView(), "Ali") != null
                && find(customers.getWindow().getDecorView(), "Sara") != null);
    }

    @Test
    public void damagedFilesAreRefusedWithTheirOwnMessageAndLeaveTheLedger() throws Exception {
        seedLedger();
        String before = ledger();
        // A valid database-version-9 backup is the base that the damaged copies are made from.
        String valid = new String(Files.readAllBytes(backupFile("valid.json", 9).toPath()),
                StandardCharsets.UTF_8);
        // Changing one letter in the shop name leaves the stored checksum unmatched, so the file
        // must be reported as corrupt.
        Files.write(new File(folder, "checksum.json").toPath(),
                valid.replace("Evrar shop", "Evrar shap").getBytes(StandardCharsets.UTF_8));
        byte[] badUtf8 = valid.getBytes(StandardCharsets.UTF_8);
        // 0xC0 is never a valid byte in UTF-8, so decoding this copy must fail.
        badUtf8[valid.indexOf("Evrar shop") + 6] = (byte) 0xC0;
        Files.write(new File(folder, "utf8.json").toPath(), badUtf8);
        try (RandomAccessFile large = new RandomAccessFile(new File(folder, "large.json"), "rw")) {
            // 33,554,432 bytes is 32 MiB; the file is one byte past that size.
            large.setLength(33554432 + 1);
        }
        // Written at database version 10 while the other backups use 9; it is expected to be
        // refused as unsupported.
        backupFile("version.json", 10);

        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        RestoreViewModel model = new ViewModelProvider(screen).get(RestoreViewModel.class);
        String[][] cases = {
                {"checksum.json", getString(R.string.restore_corrupt_file)},
                {"utf8.json", getString(R.string.restore_invalid_utf8)},
                {"large.json", getString(R.string.restore_file_too_large)},
                {"version.json", getString(R.string.restore_unsupported_file)}};
        // Each case starts from the file list. A refusal returns the model to PICK with an error,
        // and the error is also shown on screen.
        for (String[] damaged : cases) {
            await(() -> find(screen.getWindow().getDecorView(), damaged[0]) != null);
            click(screen, damaged[0]);
            await(() -> model.state.getValue() == RestoreViewModel.Stage.PICK && !model.error.isEmpty());
            // The message must start with the expected text followed by a space, so detail follows
            // it.
            assertTrue(damaged[0] + ": " + model.error, model.error.startsWith(damaged[1] + " "));
            assertNotNull(find(screen.getWindow().getDecorView(), model.error));
        }
        // None of the refused files changed the ledger.
        assertEquals(before, ledger());
    }

    @Test
    public void restoreStopsBeforeTheLedgerWhenTheGateIsBusyOrTheFolderIsGone() throws Exception {
        seedLedger();
        File backup = backupFile("sabt-it-local-backup-2024-01-02-030405-006.json", 9);
        // The tables are emptied after the backup is written, so any restore that got through
        // would change `emptied`.
        offMain(() -> { database.clearAllTables(); return null; });
        String emptied = ledger();
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        RestoreViewModel model = new ViewModelProvider(screen).get(RestoreViewModel.class);

        review(screen, backup.getName());
        // Holding a lease from the app's gate makes the restore find the ledger busy; it must
        // return to REVIEW with an error.
        LedgerOperationGate.Lease other = app.getLedgerOperationGate().tryAcquire();
        confirm(screen);
        await(() -> model.state.getValue() == RestoreViewModel.Stage.REVIEW && !model.error.isEmpty());
        // The lease is released so the second confirm is not stopped by the busy gate and reaches
        // the missing folder.
        other.close();
        String busy = model.error;
        assertNotNull(find(screen.getWindow().getDecorView(), busy));

        // The folder is emptied first, so the following `delete` can remove the directory itself.
        for (File file : folder.listFiles()) assertTrue(file.delete());
        assertTrue(folder.delete());
        confirm(screen);
        // The error must differ from the busy one, proving that the missing folder stopped this
        // attempt.
        await(() -> model.state.getValue() == RestoreViewModel.Stage.REVIEW
                && !model.error.isEmpty() && !model.error.equals(busy));
        // An empty safety location means the restore stopped before writing a safety copy.
        assertEquals("", model.safetyLocation);
        assertEquals(emptied, ledger());
    }

    /** Picks the file from the folder list and waits for its review. */
    private void review(RestoreActivity screen, String fileName) throws Exception {
        // The folder list loads asynchronously, so the file name is waited for before it is
        // clicked.
        await(() -> find(screen.getWindow().getDecorView(), fileName) != null);
        click(screen, fileName);
        await(() -> shows(screen, R.string.restore_action));
    }

    /** Opens the confirmation, types the word and confirms. */
    private void confirm(RestoreActivity screen) {
        click(screen, getString(R.string.restore_action));
        // The word is typed with a space on each side; the successful test passes with it, so the
        // screen accepts it padded.
        type(screen, " بازیابی ");
        click(screen, getString(R.string.restore_confirm_action));
    }

    private static void type(RestoreActivity screen, String text) {
        // Takes the first `EditText` in the window's view tree; `assertNotNull` fails at once if
        // none is found.
        EditText input = first(screen.getWindow().getDecorView(), EditText.class);
        assertNotNull(input);
        input.setText(text);
    }

    /** Seeds two customers, two sales with items, a linked and a separate payment. */
    private void seedLedger() throws Exception {
        business.save("Evrar shop", "09121234567", "Tehran, Enghelab St.");
        offMain(() -> {
            CustomerEntity ali = customer("C-1001", "Ali", "09120000001", 1_700_000_000_000L);
            ali.address = "Karaj";
            SaleEntity first = sale("INV-1", 1_700_000_100_000L);
            first.invoiceDiscountRial = 5_000L;
            // Ali is passed uninserted and stored together with the sale, items and payment in one
            // call.
            database.saleDao().insertSaleWithItemsAndPayment(ali, first,
                    Arrays.asList(item("Rice", 2, 150_000L), item("Tea", 1, 80_000L)),
                    payment(100_000L, "CASH", 1_700_000_100_000L));
            // Sara has a null phone and is inserted first; her id is copied to her sale and to a
            // transfer payment that is linked to no sale.
            CustomerEntity sara = customer("C-1002", "Sara", null, 1_700_000_200_000L);
            sara.note = "Wholesale";
            sara.id = database.customerDao().insert(sara);
            SaleEntity second = sale("INV-2", 1_700_000_300_000L);
            second.customerId = sara.id;
            database.saleDao().insertSaleWithItems(second, Arrays.asList(item("Oil", 3, 120_000L)));
            PaymentEntity separate = payment(50_000L, "TRANSFER", 1_700_000_400_000L);
            separate.customerId = sara.id;
            database.paymentDao().insertReceipt(separate);
            return null;
        });
    }

    /** The backup file the app's exporter and writer make of the current ledger and settings. */
    private File backupFile(String name, int databaseVersion) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            // The export reads the database, so it runs through `offMain`; the writer then streams
            // the document into the file.
            new BackupWriter(new BackupSerializer()).write(offMain(() ->
                    new BackupExporter(database.backupDao()::loadSnapshot, "1.0", databaseVersion)
                            .createBackupDocument(business.load(), System.currentTimeMillis())),
                    output);
        }
        return file;
    }

    /** Ledger rows and seller settings as the backup payload, at a fixed export time. */
    private String ledger() throws Exception {
        return new String(new BackupSerializer().canonicalPayloadUtf8(offMain(() ->
                new CurrentLedgerSafetySnapshot(database, business, "1.0").loadAt(1L))),
                StandardCharsets.UTF_8);
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * True once the given string resource's text appears anywhere in the screen's window.
     */
    private boolean shows(RestoreActivity screen, int text) {
        return find(screen.getWindow().getDecorView(), getString(text)) != null;
    }

    private static void click(RestoreActivity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // A file row is clickable as a whole; its name is a label inside it.
        while (!view.isClickable()) view = (View) view.getParent();
        // A disabled view fails the test, rather than the click being silently ignored.
        assertTrue(text, view.isEnabled());
        view.performClick();
    }

    /**
     * Depth-first search in pre-order: returns the view itself if it matches, otherwise the first
     * match among its children, or null if none match.
     */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Creation and update times are set to the same instant.
     */
    private static CustomerEntity customer(String code, String name, String phone, long at) {
        CustomerEntity customer = new CustomerEntity();
        customer.customerCode = code;
        customer.name = name;
        customer.phone = phone;
        customer.createdAt = at;
        customer.updatedAt = at;
        return customer;
    }

    private static SaleEntity sale(String number, long at) {
        SaleEntity sale = new SaleEntity();
        sale.invoiceNumber = number;
        sale.saleDate = at;
        sale.createdAt = at;
        sale.updatedAt = at;
        return sale;
    }

    /**
     * Every item gets the same fixed timestamps, so the items' time fields do not vary between
     * runs.
     */
    private static SaleItemEntity item(String description, long quantity, long unitPrice) {
        SaleItemEntity item = new SaleItemEntity();
        item.description = description;
        item.quantity = quantity;
        item.unitPriceRial = unitPrice;
        item.createdAt = 1_700_000_000_000L;
        item.updatedAt = 1_700_000_000_000L;
        return item;
    }

    private static PaymentEntity payment(long amount, String method, long at) {
        PaymentEntity payment = new PaymentEntity();
        payment.amountRial = amount;
        payment.paymentMethod = method;
        payment.paymentDate = at;
        payment.createdAt = at;
        payment.updatedAt = at;
        return payment;
    }
}
