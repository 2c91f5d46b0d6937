/*
 * When invoked, writes its pending document into the shared deleteLocal state, replacing any
 * earlier value.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.MutableState

internal class DeleteLocalAction(
    private val pending: PendingDocument,
    private val deleteLocal: MutableState<PendingDocument?>
) : () -> Unit {
    override fun invoke() {
        deleteLocal.value = pending
    }
}
