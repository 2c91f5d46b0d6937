/*
 * Collects FeatureEvent values from a flow. A message sets the snackbar tone and then shows a
 * snackbar, and a session expiry goes straight to the callback.
 */
package pt.ib.ibdocs

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MainAuthenticatedSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
    private val onSessionExpired: (String) -> Unit,
    private val snackbarTone: MutableState<MessageTone>
) : FlowCollector<FeatureEvent> {
    override suspend fun emit(event: FeatureEvent) {
        when (event) {
            is FeatureEvent.Message -> {
                snackbarTone.value = when {
                    event.error -> MessageTone.ERROR
                    // The case-insensitive prefix check marks a success message as SUCCESS. An
                    // error message stays ERROR even with that prefix, because the error branch is
                    // checked first.
                    event.text.startsWith("Sincronização concluída", true) -> MessageTone.SUCCESS
                    else -> MessageTone.DEFAULT
                }
                // Dismissing the current snackbar lets the new one show at once. showSnackbar
                // suspends until it closes, so emit returns only then.
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(
                    message = event.text,
                    withDismissAction = event.error,
                    duration = if (event.error) SnackbarDuration.Long else SnackbarDuration.Short
                )
            }
            is FeatureEvent.SessionExpired -> onSessionExpired(event.message)
        }
    }
}
