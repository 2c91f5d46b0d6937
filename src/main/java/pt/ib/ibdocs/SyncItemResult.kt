package pt.ib.ibdocs

/**
 * Outcome of sending one pending document.
 */
data class SyncItemResult(
    val success: Boolean,
    val resolvedDuplicate: Boolean = false,
    val requiresAction: Boolean = false,
    val sessionExpired: Boolean = false,
    val message: String = ""
)
