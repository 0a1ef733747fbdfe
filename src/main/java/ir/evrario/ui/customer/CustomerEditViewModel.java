/*
 * Holds the customer being edited and publishes its State as LiveData. Loading and saving run one
 * at a time on a single background thread, each holding a lease from the application's ledger
 * operation gate until its work ends. A save passes the loaded customer as it was read together
 * with the new texts. Not-found, conflict and other failures become distinct states. snapshot and
 * decode carry the loaded customer through a saved-instance bundle so recreation can skip the
 * database.
 */
package ir.evrario.ui.customer;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.domain.customer.CustomerEditException;
import ir.evrario.operation.LedgerOperationGate;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CustomerEditViewModel extends AndroidViewModel {
    /**
     * Starts as LOADING. The main thread uses setValue, and background tasks use postValue.
     */
    final MutableLiveData<State> state = new MutableLiveData<>(State.LOADING);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppDatabase database;
    /**
     * Package-visible because the activity reads it directly. It stays null until a load or
     * restore succeeds.
     */
    CustomerEntity original;
    private long customerId;
    private String expectedCode;
    private boolean initialized;

    public CustomerEditViewModel(Application application) { super(application); database = AppDatabase.getInstance(application); }
    /**
     * Runs only once per view model. The bundle is used only when its id equals the requested
     * positive id. For example, id 7 with bundle id 7 but an expected code of "A" against a
     * restored code of "B" gives MISSING, with no database read.
     */
    void initialize(long id, String code, Bundle restored) { if (initialized) return; initialized = true; customerId = id; expectedCode = code; if (restored != null && restored.getLong("id") == id && id > 0) {
            original = decode(restored);
            if (code != null && !Objects.equals(code, original.customerCode)) { original = null; state.setValue(State.MISSING); }
            else state.setValue(State.READY);
            return; } load(); }
    /**
     * Does nothing during SAVING or SAVED, so a retry cannot replace a customer that is being
     * written. A missing row or a code mismatch posts MISSING. A RuntimeException, including one
     * thrown while acquiring the lease, posts READ_FAILED.
     */
    void load() { if (state.getValue() == State.SAVING || state.getValue() == State.SAVED) return; if (customerId <= 0) { state.setValue(State.MISSING); return; } state.setValue(State.LOADING); executor.execute(() -> { try (LedgerOperationGate.Lease ignored = ((SabtItApplication) getApplication()).getLedgerOperationGate().acquire()) { CustomerEntity loaded = database.customerDao().getById(customerId); if (loaded == null || expectedCode != null && !expectedCode.equals(loaded.customerCode)) { state.postValue(State.MISSING); return; } original = loaded; state.postValue(State.READY); } catch (RuntimeException e) { state.postValue(State.READ_FAILED); } }); }
    /**
     * Only READY or WRITE_FAILED may start a save, which blocks double taps and saves after a
     * conflict. The customer is captured before queuing so the write uses the version the user
     * saw. NOT_FOUND maps to MISSING, and any other edit reason maps to CONFLICT.
     */
    void save(String name, String phone, String address, String note) { State value = state.getValue(); if (original == null || value != State.READY && value != State.WRITE_FAILED) return; state.setValue(State.SAVING); CustomerEntity snapshot = original; executor.execute(() -> { try (LedgerOperationGate.Lease ignored = ((SabtItApplication) getApplication()).getLedgerOperationGate().acquire()) { database.customerDao().editContactMetadata(snapshot, name, phone, address, note, System.currentTimeMillis()); state.postValue(State.SAVED); } catch (CustomerEditException e) { state.postValue(e.reason == CustomerEditException.Reason.NOT_FOUND ? State.MISSING : State.CONFLICT); } catch (RuntimeException e) { state.postValue(State.WRITE_FAILED); } }); }
    /**
     * Returns null when nothing is loaded. "recorded" is written only when it is non-null, so
     * decode can tell a missing value from zero.
     */
    Bundle snapshot() { if (original == null) return null; Bundle b = new Bundle(); b.putLong("id", original.id); b.putString("code", original.customerCode); b.putString("name", original.name); b.putString("phone", original.phone); b.putString("address", original.address); b.putString("note", original.note); b.putLong("created", original.createdAt); b.putLong("updated", original.updatedAt); b.putLong("opening", original.openingBalanceRial); if (original.openingRecordedAt != null) b.putLong("recorded", original.openingRecordedAt); return b; }
    /**
     * A missing name becomes "". Missing long keys read as 0.
     */
    private static CustomerEntity decode(Bundle b) { CustomerEntity c = new CustomerEntity(); c.id = b.getLong("id"); c.customerCode = b.getString("code"); c.name = b.getString("name", ""); c.phone = b.getString("phone"); c.address = b.getString("address"); c.note = b.getString("note"); c.createdAt = b.getLong("created"); c.updatedAt = b.getLong("updated"); c.openingBalanceRial = b.getLong("opening"); c.openingRecordedAt = b.containsKey("recorded") ? b.getLong("recorded") : null; return c; }
    /**
     * shutdown accepts no new tasks but lets already queued work run to the end.
     */
    @Override protected void onCleared() { executor.shutdown(); }
    enum State { LOADING, READY, READ_FAILED, MISSING, SAVING, SAVED, WRITE_FAILED, CONFLICT }
}
