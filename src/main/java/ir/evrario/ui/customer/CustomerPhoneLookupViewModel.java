/*
 * Watches a typed phone number and, after a 250 ms pause, reports in `result` which existing
 * customers share its digits. Each `query` calls `cancel`, which bumps `generation` and hides the
 * result. The delayed main-thread step shows CHECKING and hands the scan to a single background
 * thread, which reads customers under a ledger gate lease. The outcome is posted back to the main
 * thread and applied only if `generation` is unchanged and the model is not closed. `query` and
 * `cancel` call `setValue`, so they must run on the main thread.
 */
package ir.evrario.ui.customer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.operation.LedgerOperationGate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Debounced check for existing customers with the same phone digits. */
public final class CustomerPhoneLookupViewModel extends AndroidViewModel {
    /**
     * Copies the id, name and code of a customer found with the same digits.
     */
    static final class Match {
        final long id;
        final String name;
        final String code;
        Match(CustomerEntity customer) {
            id = customer.id;
            name = customer.name;
            code = customer.customerCode;
        }
    }
    enum Status { HIDDEN, CHECKING, READY, UNAVAILABLE }
    /**
     * One snapshot for observers; the matches are copied into an unmodifiable list.
     */
    static final class Result {
        final String phone;
        final Status status;
        final List<Match> matches;
        Result(String phone, Status status, List<Match> matches) {
            this.phone = phone;
            this.status = status;
            this.matches = Collections.unmodifiableList(new ArrayList<>(matches));
        }
    }
    final MutableLiveData<Result> result = new MutableLiveData<>(new Result("", Status.HIDDEN, Collections.emptyList()));
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppDatabase database;
    /**
     * Each `cancel` bumps this counter, so background work that captured an older value drops its
     * result.
     */
    private volatile int generation;
    private volatile boolean closed;
    /**
     * The delayed runnable still waiting on `main`, kept so `cancel` can remove it.
     */
    private Runnable pending;

    public CustomerPhoneLookupViewModel(Application application) {
        super(application);
        database = AppDatabase.getInstance(application);
    }

    /**
     * Passes 0 as the excluded id, so only a customer whose id is 0 would be skipped.
     */
    void query(String rawPhone) { query(rawPhone, 0L); }

    /** Looks up customers with the same phone digits, skipping {@code excludedCustomerId}. */
    void query(String rawPhone, long excludedCustomerId) {
        // Cancelling first means only the latest call can publish; an input with no digits leaves
        // the result HIDDEN.
        cancel();
        String phone = digits(rawPhone);
        if (phone.isEmpty() || closed) return;

        int current = generation;
        Runnable run = () -> {
            result.setValue(new Result(phone, Status.CHECKING, Collections.emptyList()));
            executor.execute(() -> {
                // Checked before taking the lease, again after it, and once more on the main
                // thread, because typing can continue at any of these points.
                if (closed || current != generation) return;
                List<Match> out = new ArrayList<>();
                Status status = Status.READY;
                SabtItApplication app = (SabtItApplication) getApplication();
                // A RuntimeException from acquiring the lease or reading customers gives
                // UNAVAILABLE with whatever matches were gathered so far.
                try (LedgerOperationGate.Lease ignored = app.getLedgerOperationGate().acquire()) {
                    if (closed || current != generation) return;
                    for (CustomerEntity c : database.customerDao().listCustomers()) {
                        if (c.id != excludedCustomerId && phone.equals(digits(c.phone))) out.add(new Match(c));
                    }
                } catch (RuntimeException unavailable) {
                    status = Status.UNAVAILABLE;
                }
                Result done = new Result(phone, status, out);
                main.post(() -> {
                    if (!closed && current == generation) result.setValue(done);
                });
            });
        };
        pending = run;
        main.postDelayed(run, 250L);
    }

    void cancel() {
        generation++;
        if (pending != null) { main.removeCallbacks(pending); pending = null; }
        result.setValue(new Result("", Status.HIDDEN, Collections.emptyList()));
    }

    /**
     * Keeps every character that `Character.digit` reads as a base-10 digit, including non-ASCII
     * digits, and appends it as an ASCII number; for example "(0) ۱۲-3" becomes "0123", and null
     * becomes "".
     */
    static String digits(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            int digit = Character.digit(value.charAt(i), 10);
            if (digit >= 0) out.append(digit);
        }
        return out.toString();
    }

    @Override
    protected void onCleared() {
        // Setting `closed` before `cancel` makes queued background tasks and posted callbacks
        // return without touching `result`.
        closed = true;
        cancel();
        executor.shutdown();
    }
}
