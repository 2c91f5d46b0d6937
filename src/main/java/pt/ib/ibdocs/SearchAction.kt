/*
 * Loads one page of history from the repository, using the date range, treatment and payment
 * filters from the state snapshot given at construction.
 */
package pt.ib.ibdocs

internal class SearchAction(
    private val viewModel: SearchViewModel,
    private val snapshot: SearchUiState,
    private val requestedPage: Int
) {
    suspend fun execute(): HistoryResult = viewModel.repository.history(
        viewModel.session,
        snapshot.from,
        snapshot.to,
        snapshot.treatment,
        snapshot.payment,
        requestedPage
    )
}
