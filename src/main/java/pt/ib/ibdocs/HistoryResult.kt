/*
 * Carries one page of history items with a success flag, a message, paging counts and failure
 * details.
 */
package pt.ib.ibdocs

data class HistoryResult(
    val success: Boolean,
    val message: String,
    val items: List<HistoryItem>,
    val page: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val failureKind: FailureKind = FailureKind.NONE,
    val httpCode: Int? = null
)
