/*
 * Invoking it asks the view model to retry the pending document, using the online flag fixed at
 * construction.
 */
package pt.ib.ibdocs

internal class RetryPendingAction(
    private val vm: SearchViewModel,
    private val pending: PendingDocument,
    private val isOnline: Boolean
) : () -> Unit {
    override fun invoke() {
        vm.retryPending(pending, isOnline)
    }
}
