/*
 * Derives two health signals from saved backup settings: whether the latest check failed after
 * monitoring began, and whether checks have been missing for more than twice the configured
 * interval.
 */
package ir.evrario.autobackup;

public final class AutomaticBackupHealth {
    private static final long OVERDUE_MULTIPLIER = 2;

    private AutomaticBackupHealth() {
    }

    public static boolean hasCurrentFailure(AutomaticBackupSettings settings) {
        if (settings == null || !settings.lastAutomaticCheckResult.needsAttention()) {
            return false;
        }
        // A failure checked before monitoring started is stale; with no start time recorded, any
        // attention-needing result counts.
        return settings.automaticMonitoringStartedAtEpochMillis <= 0
                || settings.lastAutomaticCheckAtEpochMillis
                >= settings.automaticMonitoringStartedAtEpochMillis;
    }

    public static boolean isOverdue(
            AutomaticBackupSettings settings,
            long nowEpochMillis
    ) {
        if (settings == null || settings.frequency == AutomaticBackupFrequency.OFF) {
            return false;
        }
        long lastKnownCheck = Math.max(
                settings.lastAutomaticCheckAtEpochMillis,
                settings.automaticMonitoringStartedAtEpochMillis);
        // No known check yet, or a clock at or behind the last check, never counts as overdue.
        if (lastKnownCheck <= 0 || nowEpochMillis <= lastKnownCheck) {
            return false;
        }
        try {
            // With an interval of 1,000 ms the limit is 2,000 ms, so a 2,001 ms gap is overdue and
            // 2,000 ms is not; a doubling that overflows cannot be exceeded, so it returns false.
            long maxSafeGap = Math.multiplyExact(
                    settings.frequency.intervalMillis,
                    OVERDUE_MULTIPLIER);
            return nowEpochMillis - lastKnownCheck > maxSafeGap;
        } catch (ArithmeticException tooLargeToExceed) {
            return false;
        }
    }
}
