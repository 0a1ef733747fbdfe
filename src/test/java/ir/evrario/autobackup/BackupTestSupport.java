package ir.evrario.autobackup;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** WorkManager, a granted backup folder and waiting, for the settings and backup tests. */
public final class BackupTestSupport {
    public static final String WORK_NAME = "automatic-ledger-backup";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private BackupTestSupport() {}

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

    public static List<WorkInfo> scheduled(Context context) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(WORK_NAME).get();
    }

    /** The state the folder picker leaves: a persisted read/write grant and the stored tree. */
    public static void chooseFolder(Context context, Uri tree) {
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        new AutomaticBackupSettingsStore(context).saveFolder(tree.toString());
    }

    /** Runs database work on a worker thread, since Room refuses the main thread. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        return WORKER.submit(work).get();
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out");
            Thread.sleep(20L);
        }
    }
}
