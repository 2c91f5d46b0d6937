/*
 * Deletes one pending document through the view model's repository.
 */
package pt.ib.ibdocs

internal class DeletePendingAction(
    private val viewModel: SearchViewModel,
    private val item: PendingDocument
) {
    suspend fun execute() {
        viewModel.repository.deletePending(item)
    }
}
