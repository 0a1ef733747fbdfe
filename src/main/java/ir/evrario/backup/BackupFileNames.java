package ir.evrario.backup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Names the backup files the app writes. */
public final class BackupFileNames {
    private BackupFileNames() {
    }

    /**
     * Gives "sabt-it-local-backup-yyyy-MM-dd-HHmmss-SSS.json" in local time, the shape
     * AutomaticBackupRunner lists and prunes. Locale.US keeps the Gregorian calendar and ASCII
     * digits.
     */
    public static String localSuggestedName(long exportedAtEpochMillis) {
        return "sabt-it-local-backup-"
                + new SimpleDateFormat("yyyy-MM-dd-HHmmss-SSS", Locale.US)
                .format(new Date(exportedAtEpochMillis))
                + ".json";
    }
}
