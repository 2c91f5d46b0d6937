/*
 * Re-syncs one pending document by its id through the repository, with the session.
 */
package pt.ib.ibdocs

internal class RetryPendingRequest(
    private val viewModel: SearchViewModel,
    private val item: PendingDocument
) {
    suspend fun execute(): SyncItemResult = viewModel.repository.syncOne(viewModel.session, item.id)
}
