/*
 * Drives the settings screen under Robolectric through its profile jobs: saving business details,
 * choosing a backup folder with the document-tree picker, changing the backup frequency and
 * running a backup at once. Each test reaches SettingsActivity the way a user does. It taps the
 * profile tab of SaleRegistrationActivity and builds the activity from the intent that tap starts.
 * It then checks the settings stores, WorkManager's scheduled work, toasts and on-screen text.
 * setUp gives every test an empty Backups folder on disk, served through LocalDocumentsProvider at
 * the tree URI a picker would return. Clicks idle the main looper so their direct effects show at
 * once, while results that arrive later are polled with await.
 */
package ir.evrario.ui.settings;

import static ir.evrario.LedgerTestSupport.await;
import static ir.evrario.LedgerTestSupport.awaitLedgerGateFree;
import static ir.evrario.LedgerTestSupport.chooseFolder;
import static ir.evrario.LedgerTestSupport.forgetEarlierApplications;
import static ir.evrario.LedgerTestSupport.installWorkManager;
import static ir.evrario.LedgerTestSupport.scheduled;
import static ir.evrario.LedgerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.work.WorkInfo;

import ir.evrario.R;
import ir.evrario.autobackup.AutomaticBackupFailure;
import ir.evrario.autobackup.AutomaticBackupFrequency;
import ir.evrario.autobackup.AutomaticBackupSettings;
import ir.evrario.autobackup.AutomaticBackupSettingsStore;
import ir.evrario.settings.BusinessSettings;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.stubs.LocalDocumentsProvider;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.sale.SaleRegistrationActivity;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Profile tab's jobs: business details, backup folder, schedule and back up now. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * JUnit gives each test a new directory and deletes it afterwards, so backup files from one
     * test never enter another test's folder count.
     */
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();
    private Application app;
    private File folder;
    /**
     * Tree URI of the folder whose document id is primary:Backups; the backup settings store keeps
     * its string form.
     */
    private Uri tree;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        installWorkManager(app);
        forgetEarlierApplications();
        // The folder must exist on disk, because the provider refuses any document id whose file
        // is missing.
        folder = storage.newFolder("Backups");
        LocalDocumentsProvider.install(storage.getRoot());
        tree = LocalDocumentsProvider.treeUri("Backups");
        awaitLedgerGateFree();
    }

    @Test
    public void businessDetailsAreCheckedAndSaved() {
        SettingsActivity screen = openProfileFromLauncher();
        click(screen, R.id.settings_store_card);
        // The name has spaces around it and the phone carries a letter, so the save below must
        // fail on the phone.
        type(screen, "  Evrario Shop ", "0912 123-45x", "Tehran, Enghelab St.");
        click(screen, R.id.button_save_settings);
        LedgerFieldView phone = screen.findViewById(R.id.field_seller_phone);
        // A failed check keeps the store form open and saves no field, not even the valid name.
        assertTrue(phone.hasError());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_store_page).getVisibility());
        assertEquals("", new BusinessSettingsStore(app).load().businessName);

        ((EditText) screen.findViewById(R.id.input_seller_phone)).setText("۰۹۱۲ 123-4567");
        // Persian digits mixed with a space and a hyphen pass the check and are stored as ASCII
        // digits only: ۰۹۱۲ 123-4567 becomes 09121234567, and the name loses its outer spaces.
        click(screen, R.id.button_save_settings);
        BusinessSettings saved = new BusinessSettingsStore(app).load();
        assertEquals("Evrario Shop", saved.businessName);
        assertEquals("09121234567", saved.sellerPhone);
        assertEquals("Tehran, Enghelab St.", saved.sellerAddress);
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_overview_page).getVisibility());
        assertEquals(app.getString(R.string.settings_reference_store_summary, "Evrario Shop"),
                text(screen, R.id.settings_reference_store_summary));
    }

    @Test
    public void backupFolderIsChosenWithTheTreePickerAndKept() throws Exception {
        SettingsActivity screen = openBackupPage();
        // A folder of another provider is refused and nothing is kept.
        answerPicker(screen, R.id.button_choose_automatic_backup_folder, Uri.parse(
                "content://com.android.providers.downloads.documents/tree/downloads"));
        // The downloads provider's tree is refused with a toast asking for a local folder.
        assertEquals(app.getString(R.string.automatic_backup_select_local_folder),
                ShadowToast.getTextOfLatestToast());
        assertFalse(new AutomaticBackupSettingsStore(app).load().hasFolder());

        answerPicker(screen, R.id.button_choose_automatic_backup_folder, tree);
        // The grant flags on the picker's result let the screen persist read and write access to
        // the accepted tree.
        List<UriPermission> grants = app.getContentResolver().getPersistedUriPermissions();
        assertEquals(tree, grants.get(0).getUri());
        assertTrue(grants.get(0).isReadPermission() && grants.get(0).isWritePermission());
        AutomaticBackupSettings stored = new AutomaticBackupSettingsStore(app).load();
        assertEquals(tree.toString(), stored.treeUri);
        // No frequency was picked, yet DAILY is stored and the periodic work repeats at DAILY's
        // interval.
        assertEquals(AutomaticBackupFrequency.DAILY, stored.frequency);
        assertEquals(AutomaticBackupFrequency.DAILY.intervalMillis,
                scheduled(app).get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        // A chosen folder gets its first backup at once.
        awaitToast(R.string.automatic_backup_success);
        // Exactly one file shows that the first backup wrote once and nothing else wrote into the
        // folder.
        assertEquals(1, folder.list().length);
        TextView row = screen.findViewById(R.id.button_choose_automatic_backup_folder)
                .findViewById(R.id.settings_row_summary);
        assertTrue(row.getText().toString(), row.getText().toString().endsWith("Backups"));
    }

    @Test
    public void scheduleFollowsTheChosenFrequency() throws Exception {
        SettingsActivity screen = openBackupPage();
        // Without a folder an hourly schedule waits for the picker, then applies.
        answerPicker(screen, frequencyOption(screen, AutomaticBackupFrequency.HOURLY), tree);
        // Tapping HOURLY with no folder stored starts the picker; its answer stores the folder,
        // applies the hourly schedule and runs a first backup.
        awaitToast(R.string.automatic_backup_success);
        assertEquals(AutomaticBackupFrequency.HOURLY, new AutomaticBackupSettingsStore(app).load().frequency);
        WorkInfo work = scheduled(app).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(AutomaticBackupFrequency.HOURLY.intervalMillis,
                work.getPeriodicityInfo().getRepeatIntervalMillis());
        String active = app.getString(R.string.automatic_backup_status_active,
                app.getString(R.string.automatic_backup_interval_hourly));
        // The status text is polled rather than read once, so an update that lands after the click
        // still counts.
        await(() -> active.equals(text(screen, R.id.text_automatic_backup_state)));

        // With a folder stored, WEEKLY applies at once and no picker opens.
        clickView(frequencyOption(screen, AutomaticBackupFrequency.WEEKLY));
        assertEquals(AutomaticBackupFrequency.WEEKLY.intervalMillis,
                scheduled(app).get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        // The frequency row's summary names the schedule in force.
        TextView frequencySummary = screen.findViewById(R.id.button_automatic_backup_frequency)
                .findViewById(R.id.settings_row_summary);
        assertEquals(app.getString(R.string.automatic_backup_interval_weekly),
                frequencySummary.getText().toString());

        clickView(frequencyOption(screen, AutomaticBackupFrequency.OFF));
        assertEquals(AutomaticBackupFrequency.OFF, new AutomaticBackupSettingsStore(app).load().frequency);
        // Turning backups off cancels the work rather than removing it, so index 0 still finds it,
        // now in the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, scheduled(app).get(0).getState());
        String off = app.getString(R.string.automatic_backup_status_off);
        await(() -> off.equals(text(screen, R.id.text_automatic_backup_state)));
    }

    @Test
    public void backUpNowWritesIntoTheChosenFolder() throws Exception {
        // Storing the folder first means the page opens with it already chosen and no picker is
        // used.
        chooseFolder(app, tree);
        SettingsActivity screen = openBackupPage();
        click(screen, R.id.button_automatic_backup_now);
        awaitToast(R.string.automatic_backup_success);
        String[] files = folder.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("sabt-it-local-backup-[-0-9]+\\.json"));
        assertTrue(new File(folder, files[0]).length() > 0);
        // The provider builds ids as primary: plus the path below its root, such as
        // primary:Backups/ followed by the file name, so the id of the last success ends with that
        // name.
        assertTrue(new AutomaticBackupSettingsStore(app).load().lastSuccessfulDocumentId.endsWith(files[0]));
        assertEquals(files[0], text(screen, R.id.backup_reference_file_name));

        // Once the grant is withdrawn the folder is reported unavailable, and the failure kept.
        app.getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With the persisted grant released, the next run cannot reach the folder: it shows the
        // access-failed toast and records FOLDER_UNAVAILABLE.
        click(screen, R.id.button_automatic_backup_now);
        awaitToast(R.string.automatic_backup_folder_access_failed);
        assertEquals(AutomaticBackupFailure.FOLDER_UNAVAILABLE,
                new AutomaticBackupSettingsStore(app).load().lastFailure);
    }

    /**
     * Robolectric records started activities instead of launching them, so the tab's intent is
     * read back, checked to target SettingsActivity and used to build it, letting its extras reach
     * the screen.
     */
    private SettingsActivity openProfileFromLauncher() {
        Activity launcher = Robolectric.buildActivity(SaleRegistrationActivity.class).setup().get();
        launcher.findViewById(R.id.navigation_profile).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    private SettingsActivity openBackupPage() {
        SettingsActivity screen = openProfileFromLauncher();
        click(screen, R.id.settings_reference_manage);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_backup_page).getVisibility());
        return screen;
    }

    private void answerPicker(SettingsActivity screen, int button, Uri chosen) {
        answerPicker(screen, screen.findViewById(button), chosen);
    }

    /** Taps the control, then answers the folder-tree picker it starts with the chosen tree. */
    private void answerPicker(SettingsActivity screen, View control, Uri chosen) {
        clickView(control);
        // The tap must have started an ACTION_OPEN_DOCUMENT_TREE request for a result; it is then
        // answered with RESULT_OK, the chosen URI and read and write grant flags.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /**
     * Finds the option tagged with the given constant; identity comparison works because each enum
     * constant is a single object, and no match throws AssertionError.
     */
    private static View frequencyOption(SettingsActivity screen, AutomaticBackupFrequency frequency) {
        GridLayout options = screen.findViewById(R.id.backup_reference_frequency_options);
        for (int index = 0; index < options.getChildCount(); index++) {
            if (options.getChildAt(index).getTag() == frequency) return options.getChildAt(index);
        }
        throw new AssertionError("No option for " + frequency);
    }

    private static void type(SettingsActivity screen, String name, String phone, String address) {
        ((EditText) screen.findViewById(R.id.input_business_name)).setText(name);
        ((EditText) screen.findViewById(R.id.input_seller_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.input_seller_address)).setText(address);
    }

    private static void click(SettingsActivity screen, int id) {
        clickView(screen.findViewById(id));
    }

    /**
     * performClick returns true only when a click listener handled the tap, so a control without
     * one fails here; idling the main looper then runs what the click posted.
     */
    private static void clickView(View view) {
        assertTrue(view.performClick());
        shadowOf(view.getContext().getMainLooper()).idle();
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text ends the wait at
     * once.
     */
    private void awaitToast(int message) {
        String expected = app.getString(message);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
