package ir.evrario.ui.customer;

import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Waits for the screens' background work and reads or seeds the ledger off the main thread. */
final class CustomerScreens {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "customer-test-db");
        thread.setDaemon(true);
        return thread;
    });

    private CustomerScreens() {}

    static AppDatabase database() {
        Context context = RuntimeEnvironment.getApplication();
        return AppDatabase.getInstance(context);
    }

    /** Runs Room work on a worker thread, since Room refuses the main thread. */
    static <T> T offMain(Callable<T> work) throws Exception {
        return WORKER.submit(work).get();
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            // The clock moves with real time, so debounced lookups come due.
            ShadowLooper.idleMainLooper(20L, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for the screen");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("Interrupted");
            }
        }
    }

    /** A stored customer; the database outlives each test, so callers pass unique names. */
    static CustomerEntity customer(String name, String phone, long openingRial) throws Exception {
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

    static CustomerEntity stored(long id) throws Exception {
        return offMain(() -> database().customerDao().getById(id));
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }
}
