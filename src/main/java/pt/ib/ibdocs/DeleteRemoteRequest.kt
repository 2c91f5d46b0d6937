/*
 * Deletes a history item remotely through the repository, using the view model's session.
 */
package pt.ib.ibdocs

internal class DeleteRemoteRequest(
    private val viewModel: SearchViewModel,
    private val item: HistoryItem
) {
    suspend fun execute(): SaveDocumentResult = viewModel.repository.deleteRemote(viewModel.session, item)
}
