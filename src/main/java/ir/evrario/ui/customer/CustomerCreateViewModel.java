/*
 * Creates one customer per screen through a state machine. Calling save moves IDLE or FAILED to
 * SAVING, and a single background thread inserts the record while holding the ledger operation
 * lease, then posts SAVED or FAILED. A random "C-" request code becomes the customer code, and
 * restoring it while idle keeps that code after the screen is recreated.
 */
package ir.evrario.ui.customer;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.domain.customer.CustomerCreation;
import ir.evrario.operation.LedgerOperationGate;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CustomerCreateViewModel extends AndroidViewModel {
    enum State { IDLE, SAVING, SAVED, FAILED }
    final MutableLiveData<State> state = new MutableLiveData<>(State.IDLE);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String requestCode = "C-" + UUID.randomUUID();
    /**
     * Volatile because the executor thread writes it and the caller's thread reads it.
     */
    private volatile long savedCustomerId;
    private boolean selectionTaken;

    public CustomerCreateViewModel(Application application) { super(application); }

    String requestCode() {
        return requestCode;
    }

    void restoreRequestCode(String value) {
        if (state.getValue() == State.IDLE && value != null && value.startsWith("C-")) {
            requestCode = value;
        }
    }

    /**
     * Returns the id only on the first call and 0 afterwards; if called before the save finishes,
     * it returns 0 and still marks the selection as taken.
     */
    long takeSavedSelection() {
        if (selectionTaken) return 0L;
        selectionTaken = true;
        return savedCustomerId;
    }

    void save(String name, String phone) { save(name, phone, null, null, 0L); }

    void save(String name, String phone, String address, String note, long openingBalance) {
        // Ignores repeat calls while saving or saved; setValue here must run on the main thread,
        // while the worker uses postValue.
        if (state.getValue() == State.SAVING || state.getValue() == State.SAVED) return;
        state.setValue(State.SAVING);
        executor.execute(() -> {
            SabtItApplication app = (SabtItApplication) getApplication();
            try (LedgerOperationGate.Lease ignored = app.getLedgerOperationGate().acquire()) {
                CustomerEntity customer = new CustomerEntity();
                customer.customerCode = requestCode;
                customer.name = CustomerCreation.requiredName(name);
                customer.phone = CustomerCreation.optional(phone);
                customer.address = CustomerCreation.optional(address);
                customer.note = CustomerCreation.optional(note);
                customer.openingBalanceRial = openingBalance;
                customer.createdAt = System.currentTimeMillis();
                customer.updatedAt = customer.createdAt;
                // A zero opening balance leaves the recorded time null, and any other amount,
                // negative included, stamps the creation time.
                customer.openingRecordedAt = openingBalance == 0 ? null : customer.createdAt;
                savedCustomerId = AppDatabase.getInstance(app).customerDao().createImportedCustomer(customer);
                state.postValue(State.SAVED);
            } catch (RuntimeException ex) {
                // Only runtime exceptions are caught; FAILED lets save run again with the same
                // request code.
                state.postValue(State.FAILED);
            }
        });
    }

    /**
     * shutdown lets an already queued save finish but accepts no new work.
     */
    @Override protected void onCleared() { executor.shutdown(); }
}
