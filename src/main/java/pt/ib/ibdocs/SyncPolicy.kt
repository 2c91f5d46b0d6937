package pt.ib.ibdocs

/**
 * When the polling loop may start an automatic sync.
 */
object SyncPolicy {
    /**
     * At least one minute between automatic attempts, unless the device just reconnected.
     */
    const val MIN_AUTO_SYNC_INTERVAL_MS = 60_000L

    fun shouldAutoSync(
        candidateCount: Int,
        justReconnected: Boolean,
        lastAutomaticAttemptAtMillis: Long,
        nowMillis: Long
    ): Boolean = when {
        candidateCount <= 0 -> false
        justReconnected -> true
        else -> nowMillis - lastAutomaticAttemptAtMillis >= MIN_AUTO_SYNC_INTERVAL_MS
    }
}
