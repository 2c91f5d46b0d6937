/*
 * When invoked, writes its history item into the shared deleteRemote state, replacing any earlier
 * value.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.MutableState

internal class DeleteRemoteAction(
    private val item: HistoryItem,
    private val deleteRemote: MutableState<HistoryItem?>
) : () -> Unit {
    override fun invoke() {
        deleteRemote.value = item
    }
}
