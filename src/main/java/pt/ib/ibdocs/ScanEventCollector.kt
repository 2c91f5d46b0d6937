/*
 * Applies each ScanEvent to the screen. A message goes into messageState as a text and error-flag
 * pair, and an expired session passes its message to onSessionExpired.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ScanEventCollector(
    private val vm: ScanViewModel,
    private val onSessionExpired: (String) -> Unit,
    private val messageState: MutableState<Pair<String, Boolean>?>,
) : FlowCollector<ScanEvent> {
    override suspend fun emit(event: ScanEvent) {
        when (event) {
            is ScanEvent.Message -> {
                messageState.value = event.text to event.error
                // The reset runs with false, and only after the message has already been stored.
                if (event.resetAfter) vm.reset(false)
            }
            is ScanEvent.SessionExpired -> onSessionExpired(event.message)
        }
    }
}
