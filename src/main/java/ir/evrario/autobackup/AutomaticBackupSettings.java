/*
 * Immutable snapshot of the automatic backup configuration and its last outcomes, read by the
 * runner, the scheduler and the health checks.
 */
package ir.evrario.autobackup;

public final class AutomaticBackupSettings {
    public final String treeUri;
    public final AutomaticBackupFrequency frequency;
    /**
     * Times are epoch milliseconds; the health checks treat values of 0 or less as never set.
     */
    public final long lastSuccessAtEpochMillis;
    /**
     * With lastSuccessfulDocumentId, the runner skips writing only while this fingerprint and that
     * document still match the folder contents.
     */
    public final String lastSuccessfulContentFingerprint;
    public final String lastSuccessfulDocumentId;
    public final AutomaticBackupFailure lastFailure;
    public final long lastFailureAtEpochMillis;
    /**
     * Failures checked before this time do not count as current, and it stands in for the last
     * check when none has run since.
     */
    public final long automaticMonitoringStartedAtEpochMillis;
    public final long lastAutomaticCheckAtEpochMillis;
    public final AutomaticBackupCheckResult lastAutomaticCheckResult;

    AutomaticBackupSettings(
            String treeUri,
            AutomaticBackupFrequency frequency,
            long lastSuccessAtEpochMillis,
            String lastSuccessfulContentFingerprint,
            String lastSuccessfulDocumentId,
            AutomaticBackupFailure lastFailure,
            long lastFailureAtEpochMillis,
            long automaticMonitoringStartedAtEpochMillis,
            long lastAutomaticCheckAtEpochMillis,
            AutomaticBackupCheckResult lastAutomaticCheckResult
    ) {
        // Null strings become empty and null enums become OFF or NONE, so readers need no null
        // checks; an empty treeUri is what hasFolder reports as no folder.
        this.treeUri = treeUri == null ? "" : treeUri;
        this.frequency = frequency == null
                ? AutomaticBackupFrequency.OFF : frequency;
        this.lastSuccessAtEpochMillis = lastSuccessAtEpochMillis;
        this.lastSuccessfulContentFingerprint =
                lastSuccessfulContentFingerprint == null
                        ? "" : lastSuccessfulContentFingerprint;
        this.lastSuccessfulDocumentId = lastSuccessfulDocumentId == null
                ? "" : lastSuccessfulDocumentId;
        this.lastFailure = lastFailure == null
                ? AutomaticBackupFailure.NONE : lastFailure;
        this.lastFailureAtEpochMillis = lastFailureAtEpochMillis;
        this.automaticMonitoringStartedAtEpochMillis =
                automaticMonitoringStartedAtEpochMillis;
        this.lastAutomaticCheckAtEpochMillis =
                lastAutomaticCheckAtEpochMillis;
        this.lastAutomaticCheckResult = lastAutomaticCheckResult == null
                ? AutomaticBackupCheckResult.NONE : lastAutomaticCheckResult;
    }

    public boolean hasFolder() {
        return !treeUri.isEmpty();
    }
}
