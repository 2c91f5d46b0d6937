/*
 * Holds the report date range and the last result in a StateFlow, and sends one-off failures
 * through a SharedFlow. setFrom and setTo edit the range. load takes a snapshot of it and runs the
 * repository report call on the IO dispatcher. It then clears the loading flag and either stores a
 * successful result or emits an event: SessionExpired for auth failures, otherwise the failure
 * message.
 */
package pt.ib.ibdocs

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ReportsViewModel(
    application: Application,
    private val session: UserSession,
) : AndroidViewModel(application) {
    private val repository = DocumentRepository.get(application)
    private val _state = MutableStateFlow(ReportsUiState())
    val state: StateFlow<ReportsUiState> = _state.asStateFlow()
    /**
     * The extra buffer lets emit return without suspending while up to eight events are still
     * waiting for collectors.
     */
    private val _events = MutableSharedFlow<FeatureEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<FeatureEvent> = _events.asSharedFlow()

    fun setFrom(value: String) {
        _state.value = _state.value.copy(from = value)
    }

    fun setTo(value: String) {
        _state.value = _state.value.copy(to = value)
    }

    fun load() {
        // Repeat calls are ignored while loading is true, so overlapping report requests are not
        // started.
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true)
        viewModelScope.launch {
            val current = _state.value
            val result = withContext(Dispatchers.IO) {
                repository.report(session, current.from, current.to)
            }
            _state.value = _state.value.copy(loading = false)
            if (result.success) {
                _state.value = _state.value.copy(result = result)
            } else {
                when (result.failureKind) {
                    FailureKind.AUTH -> _events.emit(FeatureEvent.SessionExpired())
                    else -> _events.emit(FeatureEvent.Message(result.message, true))
                }
            }
        }
    }
}
