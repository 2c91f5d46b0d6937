/*
 * Keeps the search screen's state for one user session and turns user actions into background work
 * whose outcome lands either in one state flow or as one-shot events. Most actions follow the same
 * path: check connectivity and the token, launch on viewModelScope, run a helper on
 * Dispatchers.IO, then copy the result into _state or emit a message or SessionExpired event.
 * Pending documents stream in through a collector started in init, while remote results change
 * only through search, which the remote mutations and retryPending rerun with reset after a
 * success. An opened photo's file stays in state until closePhotoViewer or onCleared deletes it.
 */
package pt.ib.ibdocs

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class SearchViewModel(
    application: Application,
    internal val session: UserSession
) : AndroidViewModel(application) {
    internal val repository = DocumentRepository.get(application)
    /**
     * Seeded with whatever ExpenseCache.load returns, which matters later because
     * refreshExpenseTypes reports a failure only while this list is still empty.
     */
    internal val _state = MutableStateFlow(SearchUiState(expenses = ExpenseCache.load(application)))
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    /**
     * The eight-slot buffer lets the non-suspending tryEmit calls succeed while collectors lag;
     * with the buffer full tryEmit returns false and that message is dropped, and with no
     * collector at all events are lost since there is no replay.
     */
    internal val _events = MutableSharedFlow<FeatureEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<FeatureEvent> = _events.asSharedFlow()

    init {
        viewModelScope.launch {
            // Collection lasts until viewModelScope is cancelled when the view model is cleared,
            // and the flow is asked for the session's user code only.
            repository.observePending(session.userCode).collect(SearchStateCollector(this@SearchViewModel))
        }
    }

    /**
     * Each setter replaces a single filter field and does not start a search; the new value is
     * used by the next search call.
     */
    fun setFrom(value: String) { _state.value = _state.value.copy(from = value) }
    fun setTo(value: String) { _state.value = _state.value.copy(to = value) }
    fun setTreatment(value: String) { _state.value = _state.value.copy(treatment = value) }
    fun setPayment(value: String) { _state.value = _state.value.copy(payment = value) }

    /**
     * Clears remote results but keeps filters, expenses and photo state, and sets searchPerformed
     * to true even though no request was sent.
     */
    fun setOfflineMode() {
        _state.value = _state.value.copy(
            remoteItems = emptyList(),
            totalRemote = 0,
            hasMore = false,
            searchPerformed = true,
            loading = false,
            loadingMore = false
        )
    }

    /**
     * With reset the list is replaced starting from page 1; without it the next page is requested
     * and appended. Example: with page 3 loaded, a call with reset false requests page 4.
     */
    fun search(isOnline: Boolean, reset: Boolean = true) {
        // A blank token is handled the same as being offline, so no request is attempted without
        // credentials.
        if (!isOnline || session.token.isBlank()) {
            setOfflineMode()
            return
        }
        val current = _state.value
        if (reset) {
            // Page is set to 1 before the launch so the snapshot passed to SearchAction already
            // carries it.
            _state.value = current.copy(page = 1, loading = true, loadingMore = false)
        } else {
            _state.value = current.copy(loadingMore = true)
        }
        // The next page is taken from the state before the loading flags were set
        val requestedPage = if (reset) 1 else current.page + 1
        viewModelScope.launch {
            // Read inside the coroutine, after the loading flags were set, so SearchAction
            // receives the current filters together with those flags.
            val snapshot = _state.value
            val result = withContext(Dispatchers.IO) {
                SearchAction(this@SearchViewModel, snapshot, requestedPage).execute()
            }
            // On an auth failure only the loading flags are cleared; existing items and
            // searchPerformed stay as they were.
            if (result.failureKind == FailureKind.AUTH) {
                _state.value = _state.value.copy(loading = false, loadingMore = false)
                _events.emit(FeatureEvent.SessionExpired())
                return@launch
            }
            if (result.success) {
                // Appending example: 20 items shown, page 2 returns 20 more, so the list becomes
                // 40 and page takes the value the result reports rather than requestedPage.
                _state.value = _state.value.copy(
                    remoteItems = if (reset) result.items else (_state.value.remoteItems + result.items),
                    page = result.page,
                    totalRemote = result.total,
                    hasMore = result.hasMore,
                    loading = false,
                    loadingMore = false,
                    searchPerformed = true
                )
            } else {
                // A failed request keeps the items already shown and only reports the message.
                _state.value = _state.value.copy(loading = false, loadingMore = false, searchPerformed = true)
                _events.emit(FeatureEvent.Message(result.message, error = true))
            }
        }
    }

    /**
     * Offline or without a token this returns silently, since the cached expense list stays
     * usable.
     */
    fun refreshExpenseTypes(isOnline: Boolean) {
        if (!isOnline || session.token.isBlank()) return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { RefreshExpenseTypesAction(this@SearchViewModel).execute() }
            if (result.success) {
                _state.value = _state.value.copy(expenses = result.items)
                // Persisted after the state update so the next launch starts from this list.
                ExpenseCache.save(getApplication(), result.items)
            } else {
                if (result.failureKind == FailureKind.AUTH) {
                    _events.emit(FeatureEvent.SessionExpired())
                } else if (_state.value.expenses.isEmpty()) {
                    _events.emit(FeatureEvent.Message(result.message, error = true))
                }
            }
        }
    }

    fun updatePending(
        item: PendingDocument,
        expense: ExpenseType,
        atcud: String,
        documentDate: String,
        supplierNif: String,
        total: String,
        entityName: String,
        observations: String,
        photoPath: String?
    ) {
        // No dispatcher switch here; the runner is handed everything it needs, including this view
        // model, and handles its own outcome.
        viewModelScope.launch {
            UpdatePendingRunner(this@SearchViewModel, item, expense, atcud, documentDate, supplierNif, total, entityName, observations, photoPath).execute()
        }
    }

    fun updateRemote(
        item: HistoryItem,
        expense: ExpenseType,
        entityName: String,
        observations: String,
        documentDate: String,
        supplierNif: String,
        total: String,
        atcud: String,
        isOnline: Boolean
    ) {
        if (!isOnline) {
            // tryEmit is used because this branch runs outside a coroutine and cannot suspend on
            // emit.
            _events.tryEmit(FeatureEvent.Message("O WebService está offline. Não é possível atualizar o documento remoto.", error = true))
            return
        }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.updateRemote(session, item, expense.stamp, entityName, observations, documentDate, supplierNif, total, atcud)
            }
            if (result.failureKind == FailureKind.AUTH) {
                _events.emit(FeatureEvent.SessionExpired())
                return@launch
            }
            _events.emit(FeatureEvent.Message(result.message, error = !result.success))
            // A successful update reruns the search from page 1; search still checks the token
            // again.
            if (result.success) search(isOnline = true, reset = true)
        }
    }

    fun retryPending(item: PendingDocument, isOnline: Boolean) {
        if (!isOnline) {
            _events.tryEmit(FeatureEvent.Message("O WebService está offline. A nova tentativa será automática quando a ligação regressar.", error = true))
            return
        }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { RetryPendingRequest(this@SearchViewModel, item).execute() }
            // This request reports session expiry through its own flag instead of failureKind.
            if (result.sessionExpired) {
                _events.emit(FeatureEvent.SessionExpired())
                return@launch
            }
            _events.emit(FeatureEvent.Message(result.message, error = !result.success))
            if (result.success) search(isOnline = true, reset = true)
        }
    }

    fun deletePending(item: PendingDocument) {
        viewModelScope.launch {
            // There is no connectivity check; the confirmation is emitted once execute returns,
            // and its return value is not read.
            withContext(Dispatchers.IO) { DeletePendingAction(this@SearchViewModel, item).execute() }
            _events.emit(FeatureEvent.Message("Documento pendente eliminado."))
        }
    }

    fun deleteRemote(item: HistoryItem, isOnline: Boolean) {
        if (!isOnline) {
            _events.tryEmit(FeatureEvent.Message("O WebService está offline. Não é possível eliminar o documento remoto.", error = true))
            return
        }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { DeleteRemoteRequest(this@SearchViewModel, item).execute() }
            if (result.failureKind == FailureKind.AUTH) {
                _events.emit(FeatureEvent.SessionExpired())
                return@launch
            }
            _events.emit(FeatureEvent.Message(result.message, error = !result.success))
            if (result.success) search(isOnline = true, reset = true)
        }
    }

    fun uploadPhoto(item: HistoryItem, file: File, isOnline: Boolean) {
        if (!isOnline) {
            // The captured file is deleted when offline, so the user must take the photo again
            // later.
            file.delete()
            _events.tryEmit(FeatureEvent.Message("O WebService está offline. Volte a tentar a fotografia quando estiver online.", error = true))
            return
        }
        viewModelScope.launch {
            val normalized = withContext(Dispatchers.IO) { PhotoUtils.normalize(file) }
            val result = withContext(Dispatchers.IO) { repository.uploadRemotePhoto(session, item, normalized) }
            // Only the normalized file is deleted here, after the upload finishes, whatever its
            // result.
            normalized.delete()
            if (result.failureKind == FailureKind.AUTH) {
                _events.emit(FeatureEvent.SessionExpired())
                return@launch
            }
            _events.emit(FeatureEvent.Message(result.message, error = !result.success))
            if (result.success) search(isOnline = true, reset = true)
        }
    }

    fun openRemotePhoto(item: HistoryItem, isOnline: Boolean) {
        if (!item.hasPhoto) return
        if (!isOnline) {
            _events.tryEmit(FeatureEvent.Message("A fotografia deste documento está no servidor e só pode ser consultada online.", error = true))
            return
        }
        // photoLoadingStamp acts as a guard: while one download is in progress any further open
        // request is ignored.
        if (_state.value.photoLoadingStamp != null) return
        // Any photo already on screen is closed first so its downloaded file is removed before a
        // new one replaces it.
        closePhotoViewer()
        _state.value = _state.value.copy(photoLoadingStamp = item.stamp)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { OpenRemotePhotoRequest(this@SearchViewModel, item).execute() }
            if (result.failureKind == FailureKind.AUTH) {
                _state.value = _state.value.copy(photoLoadingStamp = null)
                _events.emit(FeatureEvent.SessionExpired())
                return@launch
            }
            // A success without a file is treated like a failure, clearing the loading stamp and
            // showing the message.
            if (result.success && result.file != null) {
                // The viewer title is the document's ATCUD, or a fixed caption when that is blank.
                _state.value = _state.value.copy(
                    photoLoadingStamp = null,
                    photoViewerPath = result.file.absolutePath,
                    photoViewerTitle = item.atcud.ifBlank { "Fotografia do documento" }
                )
            } else {
                _state.value = _state.value.copy(photoLoadingStamp = null)
                _events.emit(FeatureEvent.Message(result.message, error = true))
            }
        }
    }

    fun closePhotoViewer() {
        val path = _state.value.photoViewerPath
        // The viewed photo is a temporary download, so it is removed on close
        if (!path.isNullOrBlank()) runCatching { File(path).delete() }
        _state.value = _state.value.copy(photoViewerPath = null, photoViewerTitle = "")
    }

    override fun onCleared() {
        // Runs before the scope is cancelled so an open photo's file is not left behind.
        closePhotoViewer()
        super.onCleared()
    }
}
