/*
 * Keeps the main screen's connection state, pending counts and one-off messages for a single
 * signed-in session, and synchronizes stored documents with the web service. Once foreground
 * monitoring starts, a loop probes the network and service every five seconds. Each probe marks
 * the state ONLINE or OFFLINE, checks session expiry and asks SyncPolicy whether to sync. Sync can
 * also start from a rise in candidate count, while online and monitoring, or from a manual
 * request. Every path goes through synchronize, whose mutex drops overlapping attempts rather than
 * queueing them.
 */
package pt.ib.ibdocs

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

class MainViewModel(
    application: Application,
    private val session: UserSession
) : AndroidViewModel(application) {
    private val repository = DocumentRepository.get(application)
    private val connectivity =
        application.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Offline sessions and blank tokens start OFFLINE and never probe; all others start CHECKING
     * until the first probe finishes.
     */
    private val _uiState = MutableStateFlow(
        MainUiState(
            connection = if (session.offline || session.token.isBlank()) ConnectionState.OFFLINE else ConnectionState.CHECKING
        )
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Eager sharing keeps the value current even with no screen collecting; it reads 0 until the
     * repository first emits.
     */
    val pendingCount: StateFlow<Int> = repository.observePendingCount(session.userCode)
        .stateIn(scope = viewModelScope, started = SharingStarted.Eagerly, initialValue = 0)

    /**
     * Kept eager so refreshConnection can read the current count synchronously through value.
     */
    private val syncCandidateCount: StateFlow<Int> = repository.observeSyncCandidateCount(session.userCode)
        .stateIn(scope = viewModelScope, started = SharingStarted.Eagerly, initialValue = 0)

    /**
     * Eight extra slots let tryEmit and emit hand over a message without waiting when a collector
     * briefly lags; with no collector, messages are lost rather than stored.
     */
    private val _events = MutableSharedFlow<FeatureEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<FeatureEvent> = _events.asSharedFlow()

    /**
     * Read by the polling loop and the candidate collector, so clearing it stops both the probes
     * and automatic syncing.
     */
    private var monitoring = false
    private var monitoringJob: Job? = null
    /**
     * Epoch milliseconds of the last automatic attempt, passed to SyncPolicy; manual syncs leave
     * it untouched.
     */
    private var lastAutoSyncAt = 0L
    private val syncMutex = Mutex()

    init {
        // Sync automatically whenever candidates appear while monitoring and online.
        viewModelScope.launch {
            syncCandidateCount.collect { candidateCount ->
                if (
                    monitoring &&
                    candidateCount > 0 &&
                    _uiState.value.connection == ConnectionState.ONLINE
                ) {
                    // An attempt started while another holds the mutex returns at once, so bursts
                    // of count changes cause at most one running sync.
                    synchronize(manual = false)
                }
            }
        }
    }

    fun startForegroundMonitoring() {
        // The flag is set even for offline sessions, so repeated calls stay no-ops and the loop
        // never starts for them.
        if (monitoring) return
        monitoring = true
        if (session.offline || session.token.isBlank()) {
            _uiState.value = _uiState.value.copy(connection = ConnectionState.OFFLINE)
            return
        }

        _uiState.value = _uiState.value.copy(connection = ConnectionState.CHECKING)
        monitoringJob = viewModelScope.launch {
            while (isActive && monitoring) {
                refreshConnection()
                delay(5_000L)
            }
        }
    }

    fun stopForegroundMonitoring() {
        monitoring = false
        monitoringJob?.cancel()
        monitoringJob = null
    }

    fun refreshNow() {
        if (session.offline || session.token.isBlank()) return
        viewModelScope.launch { refreshConnection() }
    }

    fun manualSync() {
        if (_uiState.value.connection != ConnectionState.ONLINE) {
            // tryEmit does not suspend, so this can run from a plain click handler; a full buffer
            // drops the message.
            _events.tryEmit(
                FeatureEvent.Message(
                    "O WebService está offline. Os documentos permanecem guardados neste dispositivo.",
                    error = true
                )
            )
            return
        }
        viewModelScope.launch { synchronize(manual = true) }
    }

    private suspend fun refreshConnection() {
        // Captured before the update below, so a change from OFFLINE or CHECKING to ONLINE counts
        // as a reconnect for SyncPolicy.
        val wasOnline = _uiState.value.connection == ConnectionState.ONLINE
        // The network check short-circuits, so the service probe on the IO dispatcher runs only
        // when a suitable transport exists.
        val reachable = hasUsableNetwork() && withContext(Dispatchers.IO) {
            repository.isWebServiceReachable()
        }
        if (!reachable) {
            _uiState.value = _uiState.value.copy(connection = ConnectionState.OFFLINE)
            return
        }

        // sessionExpiresAt is in epoch seconds, and 0 means no expiry. For example, with an expiry
        // of 1000 and a clock of 1,000,500 ms, 1000 >= 1000, so the session counts as expired. The
        // connection state is then left unchanged.
        if (session.sessionExpiresAt > 0L && System.currentTimeMillis() / 1_000L >= session.sessionExpiresAt) {
            _events.emit(FeatureEvent.SessionExpired())
            stopForegroundMonitoring()
            return
        }

        _uiState.value = _uiState.value.copy(connection = ConnectionState.ONLINE)
        if (SyncPolicy.shouldAutoSync(
                candidateCount = syncCandidateCount.value,
                justReconnected = !wasOnline,
                lastAutomaticAttemptAtMillis = lastAutoSyncAt,
                nowMillis = System.currentTimeMillis()
            )
        ) {
            synchronize(manual = false)
        }
    }

    private suspend fun synchronize(manual: Boolean) {
        if (_uiState.value.connection != ConnectionState.ONLINE || session.token.isBlank()) return
        if (!syncMutex.tryLock()) return

        try {
            // Stamped before the call, so a failed automatic attempt still counts toward
            // SyncPolicy's spacing.
            if (!manual) lastAutoSyncAt = System.currentTimeMillis()
            _uiState.value = _uiState.value.copy(syncing = true)
            val summary = try {
                withContext(Dispatchers.IO) {
                    repository.syncAll(session)
                }
            } catch (exception: Exception) {
                _events.emit(
                    FeatureEvent.Message(
                        "Não foi possível concluir a sincronização: ${exception.message ?: exception.javaClass.simpleName}",
                        error = true
                    )
                )
                return
            }
            if (summary.sessionExpired) {
                _events.emit(FeatureEvent.SessionExpired())
                return
            }

            when {
                // Nothing to send: only a manual request reports it, so automatic checks stay
                // silent.
                summary.failed == 0 && summary.completed == 0 ->
                    if (manual) {
                        _events.emit(FeatureEvent.Message("Não existem documentos pendentes para sincronizar."))
                    }

                // This must precede the plain success case. For example, failed 0, completed 3 and
                // resolvedDuplicates 1 lands here, not in the next branch.
                summary.failed == 0 && summary.resolvedDuplicates > 0 ->
                    _events.emit(
                        FeatureEvent.Message(
                            "Sincronização concluída: ${summary.synchronized} enviado(s) e ${summary.resolvedDuplicates} duplicado(s) resolvido(s)."
                        )
                    )

                summary.failed == 0 ->
                    _events.emit(FeatureEvent.Message("Sincronização concluída: ${summary.synchronized} documento(s)."))

                // With failures, items needing correction are reported ahead of those that will be
                // retried.
                summary.requiresAction > 0 ->
                    _events.emit(
                        FeatureEvent.Message(
                            "Sincronização parcial: ${summary.completed} concluído(s); ${summary.requiresAction} requer(em) correção.",
                            error = true
                        )
                    )

                else ->
                    _events.emit(
                        FeatureEvent.Message(
                            "Sincronização parcial: ${summary.completed} concluído(s); ${summary.failed} ficará(ão) para nova tentativa.",
                            error = true
                        )
                    )
            }
        } finally {
            _uiState.value = _uiState.value.copy(syncing = false)
            // Unlock sits in finally and only after tryLock succeeded, so every early return above
            // (failure, expired session, no-op) still frees the mutex and clears syncing.
            syncMutex.unlock()
        }
    }

    private fun hasUsableNetwork(): Boolean {
        val activeNetwork = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(activeNetwork) ?: return false
        // Only Wi-Fi, cellular, Ethernet or VPN transports count; a missing active network or
        // missing capabilities mean unusable.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    override fun onCleared() {
        // Stops the polling loop and turns off automatic syncing before the view model goes away.
        stopForegroundMonitoring()
        super.onCleared()
    }
}
