/*
 * Routes each feature event collected from a flow to the UI side: messages go into shared state,
 * and session expiry goes to a callback.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FeatureEventCollector(
    private val onSessionExpired: (String) -> Unit,
    private val message: MutableState<Pair<String, Boolean>?>
) : FlowCollector<FeatureEvent> {
    override suspend fun emit(event: FeatureEvent) {
        // A message becomes a (text, error) pair that overwrites any earlier one.
        when (event) {
            is FeatureEvent.Message -> message.value = event.text to event.error
            is FeatureEvent.SessionExpired -> onSessionExpired(event.message)
        }
    }
}
