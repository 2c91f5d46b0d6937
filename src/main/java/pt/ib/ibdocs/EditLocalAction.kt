/*
 * When invoked, writes its pending document into the shared editLocal state; repeat calls write
 * the same value again.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.MutableState

internal class EditLocalAction(
    private val pending: PendingDocument,
    private val editLocal: MutableState<PendingDocument?>
) : () -> Unit {
    override fun invoke() {
        editLocal.value = pending
    }
}
