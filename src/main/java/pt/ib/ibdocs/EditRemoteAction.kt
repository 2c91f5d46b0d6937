/*
 * Invoking it writes its history item into the shared editRemote state, replacing any earlier
 * value.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.MutableState

internal class EditRemoteAction(
    private val item: HistoryItem,
    private val editRemote: MutableState<HistoryItem?>
) : () -> Unit {
    override fun invoke() {
        editRemote.value = item
    }
}
