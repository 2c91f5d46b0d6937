/*
 * Downloads a history item's remote photo through the repository, using the view model's session.
 */
package pt.ib.ibdocs

internal class OpenRemotePhotoRequest(
    private val viewModel: SearchViewModel,
    private val item: HistoryItem
) {
    suspend fun execute(): DocumentPhotoResult = viewModel.repository.downloadRemotePhoto(viewModel.session, item)
}
