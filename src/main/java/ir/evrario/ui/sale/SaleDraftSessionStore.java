/*
 * Keeps the sale screen's draft Bundle in a per-task file under the no-backup directory. The draft
 * is wrapped in an envelope holding a format version, the task id and two boot markers, and read
 * discards envelopes from another version, task or boot. restore reads the per-task file first and
 * falls back to the unsuffixed shared file, moving its contents into the per-task file. save
 * rewrites the whole envelope through AtomicFile, and the submission helpers compare a stored
 * request id before clearing.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;

/** Per-task durable store for the sale screen's draft UI state, written atomically. */
public final class SaleDraftSessionStore {
    private final Activity activity;
    private final AtomicFile file;
    private final AtomicFile legacyFile;

    public SaleDraftSessionStore(Activity activity) {
        this.activity = activity;
        File directory = activity.getNoBackupFilesDir();
        // The task id in the file name keeps drafts of separate tasks apart; the unsuffixed file
        // is read only for migration.
        file = new AtomicFile(new File(directory, "sale-session-ui-" + activity.getTaskId()));
        legacyFile = new AtomicFile(new File(directory, "sale-session-ui"));
    }

    private int boot() {
        // Gives -1 when the system boot counter is unavailable, which sends sameBoot to the
        // boot-time estimate instead.
        return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private long bootStarted() {
        // Wall-clock time minus the time since boot estimates when the device booted; the estimate
        // shifts if the clock is changed, which is why sameBoot allows a tolerance.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private boolean sameBoot(Bundle root) {
        int current = boot();
        // A stored counter of -1 never equals a valid current counter, so such a draft is
        // rejected.
        if (current >= 0) return root.getInt("boot", -1) == current;
        // Without a boot counter, compare the estimated boot time with a 5 second tolerance.
        return root.containsKey("boot_started")
                && Math.abs(root.getLong("boot_started") - bootStarted()) <= 5000L;
    }

    public Bundle restore() {
        Bundle current = read(file);
        if (current != null) return current;
        Bundle legacy = read(legacyFile);
        // The legacy file is deleted only after its draft has been saved to the per-task file; if
        // that save fails, the draft is still returned and the legacy copy stays.
        if (legacy != null && save(legacy)) legacyFile.delete();
        return legacy;
    }

    private Bundle read(AtomicFile source) {
        Parcel parcel = Parcel.obtain();
        try {
            // A missing file throws here and lands in the catch, so absent and corrupt files both
            // yield null.
            byte[] bytes = source.readFully();
            parcel.unmarshall(bytes, 0, bytes.length); parcel.setDataPosition(0);
            Bundle root = parcel.readBundle(getClass().getClassLoader());
            if (root != null && root.getInt("version") == 1
                    && root.getInt("task") == activity.getTaskId() && sameBoot(root)) {
                return root.getBundle("draft");
            }
            // Only a rejected per-task file is deleted; a rejected legacy file is left in place.
            if (source == file) source.delete();
        } catch (Exception ignored) {
            if (source == file) source.delete();
        } finally { parcel.recycle(); }
        return null;
    }

    public boolean save(Bundle draft) {
        Parcel parcel = Parcel.obtain();
        FileOutputStream out = null;
        try {
            Bundle root = new Bundle(); root.putInt("version", 1); root.putInt("task", activity.getTaskId());
            root.putInt("boot", boot()); root.putLong("boot_started", bootStarted());
            // The draft is copied into a fresh Bundle before it is wrapped in the envelope.
            root.putBundle("draft", new Bundle(draft));
            parcel.writeBundle(root); out = file.startWrite();
            out.write(parcel.marshall()); file.finishWrite(out); return true;
        } catch (Exception ignored) {
            // failWrite discards the partial write, so the previous file contents stay intact.
            if (out != null) file.failWrite(out); return false;
        } finally { parcel.recycle(); }
    }

    boolean hasSubmission(String requestId) {
        Bundle draft = read(file);
        // Reads only the per-task file, and requestId must not be null.
        return draft != null && requestId.equals(draft.getString("sale_submission_request"));
    }

    void clearSubmission(String requestId) {
        // Clears only when the stored draft belongs to this request, so a draft saved under a
        // different request id survives.
        if (hasSubmission(requestId)) clear();
    }

    public void clear() { file.delete(); }
}
