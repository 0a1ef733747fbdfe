package ir.evrario.autobackup;

public enum AutomaticBackupFrequency {
    OFF(0L),
    HOURLY(60L * 60L * 1000L),
    DAILY(24L * 60L * 60L * 1000L),
    WEEKLY(7L * 24L * 60L * 60L * 1000L);

    /**
     * The period between automatic backups. OFF is never scheduled, so its 0 is never used.
     */
    public final long intervalMillis;

    AutomaticBackupFrequency(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * A null or unknown stored name falls back to OFF instead of throwing.
     */
    static AutomaticBackupFrequency fromStoredValue(String storedValue) {
        if (storedValue == null) {
            return OFF;
        }
        try {
            return AutomaticBackupFrequency.valueOf(storedValue);
        } catch (IllegalArgumentException ignored) {
            return OFF;
        }
    }
}
