package pt.ib.ibdocs

/**
 * Outcome of one sync run; requiresAction is a subset of failed, and completed counts what was done.
 */
data class SyncSummary(
    val synchronized: Int = 0,
    val resolvedDuplicates: Int = 0,
    val failed: Int = 0,
    val requiresAction: Int = 0,
    val sessionExpired: Boolean = false
) {
    /**
     * Duplicates already on the server count as done, like synchronized ones.
     */
    val completed: Int
        get() = synchronized + resolvedDuplicates
}
