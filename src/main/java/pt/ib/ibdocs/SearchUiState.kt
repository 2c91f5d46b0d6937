/*
 * Immutable search-screen state holding the filter inputs, locally loaded pending documents, paged
 * remote history results, loading flags and photo-viewer fields; every field is a val, so each
 * update builds a new instance.
 */
package pt.ib.ibdocs

import java.time.LocalDate

/**
 * Date defaults are ISO strings computed whenever an instance is built: from is day one of the
 * current month and to is today, so on the 17th the range runs from the 1st to the 17th.
 */
data class SearchUiState(
    val from: String = LocalDate.now().withDayOfMonth(1).toString(),
    val to: String = LocalDate.now().toString(),
    val treatment: String = "ALL",
    val payment: String = "ALL",
    val localAll: List<PendingDocument> = emptyList(),
    val localLoaded: Boolean = false,
    val remoteItems: List<HistoryItem> = emptyList(),
    val page: Int = 1,
    val totalRemote: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val searchPerformed: Boolean = false,
    val expenses: List<ExpenseType> = emptyList(),
    val photoLoadingStamp: String? = null,
    val photoViewerPath: String? = null,
    val photoViewerTitle: String = ""
)
