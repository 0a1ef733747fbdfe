package ir.evrario.ui.sale;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.SaleSubmission;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps for driving the sale screens under Robolectric. */
final class SaleScreens {
    private SaleScreens() { }

    static AppDatabase database() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Waits until the application's start-up recovery has opened the ledger for writes. */
    static void ledgerReady() {
        ((SabtItApplication) RuntimeEnvironment.getApplication())
                .getLedgerOperationGate().acquire().close();
    }

    /** Runs background reads and writes the screens start, and the main looper, until done. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    static CustomerEntity customer(String name, String phone) throws Exception {
        long now = System.currentTimeMillis();
        CustomerEntity customer = new CustomerEntity();
        customer.customerCode = "C-" + UUID.randomUUID();
        customer.name = name;
        customer.phone = phone;
        customer.createdAt = now;
        customer.updatedAt = now;
        customer.id = offMain(() -> database().customerDao().createImportedCustomer(customer));
        return customer;
    }

    /** Posts a one-line sale, with a receipt at the sale when paid is positive. */
    static long sale(CustomerEntity customer, String item, long quantity, long price, long paid)
            throws Exception {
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
        if (paid > 0) {
            payment = new PaymentEntity();
            payment.amountRial = paid;
            payment.paymentDate = now;
            payment.createdAt = now;
            payment.updatedAt = now;
        }
        PaymentEntity receipt = payment;
        return offMain(() -> new SaleSubmission(database()).post(UUID.randomUUID().toString(),
                null, sale, Collections.singletonList(line), receipt));
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The first view under root whose content description starts with the given text. */
    static View described(View root, String start) {
        CharSequence description = root.getContentDescription();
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
    static void pickCustomer(View screen, String name) {
        screen.findViewById(ir.evrario.R.id.sale_customer_selector).performClick();
        View picker = dialog().getWindow().getDecorView();
        type(picker, ir.evrario.R.id.sale_customer_picker_search, name);
        waitFor(() -> described(picker, name + "،") != null);
        described(picker, name + "،").performClick();
    }

    /** Adds one line through the item picker: search the name, take the row, price it. */
    static void addItem(View screen, String name, String quantity, String price) {
        screen.findViewById(ir.evrario.R.id.button_add_item).performClick();
        View picker = dialog().getWindow().getDecorView();
        type(picker, ir.evrario.R.id.sale_picker_query, name);
        described(picker, name + "،").performClick();
        type(picker, ir.evrario.R.id.sale_picker_quantity, quantity);
        type(picker, ir.evrario.R.id.sale_picker_price, price);
        picker.findViewById(ir.evrario.R.id.sale_picker_confirm).performClick();
    }
}
