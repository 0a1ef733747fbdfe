package ir.evrario.ui.payment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Seeds the ledger through the app's DAOs off the main thread, and waits for screens' threads. */
public final class LedgerFixture {
    private LedgerFixture() { }

    public static AppDatabase database() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Room refuses queries on the main thread, which is the test's thread. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    public static long customer(String name) throws Exception {
        CustomerEntity customer = new CustomerEntity();
        customer.customerCode = UUID.randomUUID().toString();
        customer.name = name;
        customer.createdAt = customer.updatedAt = System.currentTimeMillis();
        return offMain(() -> database().customerDao().insert(customer));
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

    public static long receipt(long customerId, long amount, long date, String note)
            throws Exception {
        PaymentEntity payment = new PaymentEntity();
        payment.customerId = customerId;
        payment.amountRial = amount;
        payment.paymentDate = date;
        payment.paymentMethod = "POS";
        payment.note = note;
        payment.createdAt = payment.updatedAt = System.currentTimeMillis();
        return offMain(() -> database().paymentDao().insertReceipt(payment));
    }

    public static List<PaymentEntity> payments(long customerId) throws Exception {
        return offMain(() -> database().paymentDao().getByCustomerId(customerId));
    }

    /** Whether a visible text view under the given view shows exactly this text. */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; screens load on their own threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
