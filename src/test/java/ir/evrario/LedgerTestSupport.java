package ir.evrario;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import ir.evrario.autobackup.AutomaticBackupSettingsStore;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the test classes share: Room work off the main thread, waiting for the screens' own
 * threads, finding views, seeding the ledger, and WorkManager with a granted backup folder.
 */
public final class LedgerTestSupport {
    private static final String WORK_NAME = "automatic-ledger-backup";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "ledger-test-worker");
        thread.setDaemon(true);
        return thread;
    });

    private LedgerTestSupport() {}

    public static AppDatabase database() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs Room work on a worker thread, since Room refuses the main thread, which is the test's
     * thread under Robolectric. The work's own exception is thrown as it is.
     */
    public static <T> T offMain(Callable<T> work) throws Exception {
        try {
            return WORKER.submit(work).get();
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof Exception) throw (Exception) failure.getCause();
            throw failure;
        }
    }

    /** Idles the main looper until the condition holds, failing after fifteen seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (true) {
            // The clock moves with real time, so debounced lookups come due.
            ShadowLooper.idleMainLooper(20L, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for the condition");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** The app's start-up recovery holds the ledger gate until it has finished. */
    public static void awaitLedgerGateFree() {
        SabtItApplication app = (SabtItApplication) RuntimeEnvironment.getApplication();
        await(() -> !app.getLedgerOperationGate().isBusy());
    }

    /**
     * Robolectric makes a new Application for each test, but the view-model factory keeps the
     * first one it saw in a static field; screens' view models would then use an earlier test's
     * application (its preferences and ledger gate).
     */
    public static void forgetEarlierApplications() throws ReflectiveOperationException {
        Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The first visible text view under the given view that shows exactly this text. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a visible text view under the given view shows exactly this text. */
    public static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static EditText input(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** A customer inserted by name alone; returns its id. */
    public static long customer(String name) throws Exception {
        CustomerEntity customer = new CustomerEntity();
        customer.customerCode = UUID.randomUUID().toString();
        customer.name = name;
        customer.createdAt = customer.updatedAt = System.currentTimeMillis();
        return offMain(() -> database().customerDao().insert(customer));
    }

    /** A stored customer; the database outlives each test, so callers pass unique names. */
    public static CustomerEntity customer(String name, String phone, long openingRial)
            throws Exception {
        CustomerEntity customer = new CustomerEntity();
        customer.customerCode = "C-" + UUID.randomUUID();
        customer.name = name;
        customer.phone = phone;
        customer.openingBalanceRial = openingRial;
        customer.createdAt = 1_700_000_000_000L;
        customer.updatedAt = customer.createdAt;
        customer.openingRecordedAt = openingRial == 0L ? null : customer.createdAt;
        customer.id = offMain(() -> database().customerDao().createImportedCustomer(customer));
        return customer;
    }

    public static CustomerEntity stored(long customerId) throws Exception {
        return offMain(() -> database().customerDao().getById(customerId));
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A sale of the given lines (quantity, unit price pairs), with an optional linked payment. */
    public static long sale(long customerId, long date, String note, Long paidRial,
                            long... quantityAndPrice) throws Exception {
        SaleEntity sale = new SaleEntity();
        sale.customerId = customerId;
        sale.saleDate = date;
        sale.note = note;
        sale.createdAt = sale.updatedAt = System.currentTimeMillis();
        List<SaleItemEntity> items = new ArrayList<>();
        for (int i = 0; i < quantityAndPrice.length; i += 2) {
            SaleItemEntity item = new SaleItemEntity();
            item.description = "Item " + (i / 2 + 1);
            item.quantity = quantityAndPrice[i];
            item.unitPriceRial = quantityAndPrice[i + 1];
            item.createdAt = item.updatedAt = sale.createdAt;
            items.add(item);
        }
        PaymentEntity payment = null;
        if (paidRial != null) {
            payment = new PaymentEntity();
            payment.amountRial = paidRial;
            payment.paymentDate = date;
            payment.paymentMethod = "CASH";
            payment.createdAt = payment.updatedAt = sale.createdAt;
        }
        PaymentEntity linked = payment;
        return offMain(() -> database().saleDao()
                .insertSaleWithItemsAndPayment(null, sale, items, linked));
    }

    public static List<PaymentEntity> payments(long customerId) throws Exception {
        return offMain(() -> database().paymentDao().getByCustomerId(customerId));
    }

    /**
     * Replaces the WorkManager that the start gave the app with one that runs its own
     * bookkeeping synchronously in an in-memory database and has no scheduler, so enqueued work
     * stays enqueued instead of running behind the test's back.
     */
    public static WorkManager installWorkManager(Context context) {
        if (WorkManagerImpl.getInstance() != null) WorkManagerImplExtKt.close(WorkManagerImpl.getInstance());
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        TaskExecutor tasks = new WorkManagerTaskExecutor(Runnable::run);
        WorkDatabase database = WorkDatabase.Companion.create(
                context, tasks.getSerialTaskExecutor(), configuration.getClock(), true);
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context, configuration,
                tasks, database, new Trackers(context, tasks),
                new Processor(context, configuration, tasks, database),
                WorkManagerImplExtKt.schedulers()));
        return WorkManager.getInstance(context);
    }

    public static List<WorkInfo> scheduled(Context context) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(WORK_NAME).get();
    }

    /** The state the folder picker leaves: a persisted read/write grant and the stored tree. */
    public static void chooseFolder(Context context, Uri tree) {
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        new AutomaticBackupSettingsStore(context).saveFolder(tree.toString());
    }
}
