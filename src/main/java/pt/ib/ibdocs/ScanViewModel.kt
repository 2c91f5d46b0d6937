/*
 * Holds the document scanning screen's state as one ScanUiState in a StateFlow, and sends one-off
 * ScanEvent messages through a SharedFlow. Mode changes and QR outcomes each replace the whole
 * state with a copy, so fields they don't name keep their values. Expense types start from
 * ExpenseCache and are refreshed from the repository on the IO dispatcher, then cached again.
 * Saving normalizes the request, rejects an ATCUD already pending locally, stores the document
 * with the current photo path, and emits a message that asks the screen to reset.
 */
package pt.ib.ibdocs

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ScanViewModel(
    application: Application,
    private val session: UserSession
) : AndroidViewModel(application) {
    private val repository = DocumentRepository.get(application)
    private val _state = MutableStateFlow(ScanUiState(expenses = ExpenseCache.load(application)))
    val state: StateFlow<ScanUiState> = _state.asStateFlow()
    /**
     * With no replay, events emitted while nothing collects are lost; the extra buffer lets up to
     * 8 events wait for a slow collector without suspending emit.
     */
    private val _events = MutableSharedFlow<ScanEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<ScanEvent> = _events.asSharedFlow()

    fun startManual() {
        _state.value = _state.value.copy(
            mode = ScanMode.MANUAL,
            rawInvalid = "",
            parseError = ""
        )
    }

    /**
     * The selected expense and photo path are kept, so they survive a switch from manual entry to
     * a scanned QR.
     */
    fun acceptQr(document: FiscalDocument) {
        _state.value = _state.value.copy(
            mode = ScanMode.QR,
            document = document,
            rawInvalid = "",
            parseError = ""
        )
    }

    /**
     * Only the error pair changes; the mode and any accepted document stay as they were.
     */
    fun rejectQr(raw: String, error: String) {
        _state.value = _state.value.copy(
            rawInvalid = raw,
            parseError = error
        )
    }

    fun clearInvalid() {
        _state.value = _state.value.copy(rawInvalid = "", parseError = "")
    }

    fun selectExpense(expense: ExpenseType) {
        _state.value = _state.value.copy(selectedExpense = expense)
    }

    fun setPhotoPath(path: String?) {
        _state.value = _state.value.copy(photoPath = path)
    }

    /**
     * With deletePhoto false the file stays on disk, but the path is still cleared from state.
     */
    fun reset(deletePhoto: Boolean = true) {
        val photoPath = _state.value.photoPath
        if (deletePhoto && !photoPath.isNullOrBlank()) {
            runCatching { File(photoPath).delete() }
        }
        // Everything except the cached expense types goes back to its initial value
        _state.value = _state.value.copy(
            mode = ScanMode.HOME,
            document = null,
            rawInvalid = "",
            parseError = "",
            selectedExpense = null,
            saving = false,
            photoPath = null
        )
    }

    fun refreshExpenseTypes(isOnline: Boolean) {
        // Offline or without a token nothing happens and the cached list stays in use.
        if (!isOnline || session.token.isBlank()) return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.expenseTypes(session)
            }
            if (result.success) {
                _state.value = _state.value.copy(expenses = result.items)
                ExpenseCache.save(getApplication(), result.items)
            } else when (result.failureKind) {
                FailureKind.AUTH -> _events.emit(ScanEvent.SessionExpired())
                else -> if (_state.value.expenses.isEmpty()) {
                    _events.emit(ScanEvent.Message(result.message, error = true))
                }
            }
        }
    }

    fun saveDocument(req: SaveDocumentRequest, expenseName: String, isOnline: Boolean) {
        // A second call while a save is running returns here; saving is set before the duplicate
        // lookup, so a double tap cannot store the same ATCUD twice.
        if (_state.value.saving) return
        _state.value = _state.value.copy(saving = true)
        viewModelScope.launch {
            // For example " ab12-3 " becomes "AB12-3", the same form used for the lookup and for
            // the stored record.
            val normalizedAtcud = req.atcud.trim().uppercase()
            val duplicate = withContext(Dispatchers.IO) {
                repository.pendingExistsAtcud(normalizedAtcud)
            }
            if (duplicate) {
                _state.value = _state.value.copy(saving = false)
                _events.emit(
                    ScanEvent.Message("Este ATCUD já existe nos documentos locais pendentes.", error = true)
                )
                return@launch
            }

            // The path is read after the lookup, so it reflects any setPhotoPath call made while
            // the lookup ran.
            val photoPath = _state.value.photoPath
            try {
                withContext(Dispatchers.IO) {
                    repository.addPending(
                        req.copy(
                            atcud = normalizedAtcud,
                            total = req.total.replace(',', '.'),
                            clientRequestId = UUID.randomUUID().toString()
                        ),
                        expenseName,
                        photoPath
                    )
                }
            } catch (exception: Exception) {
                // Clearing saving lets the user try again, since the guard at the top of this
                // method would otherwise block it.
                _state.value = _state.value.copy(saving = false)
                _events.emit(
                    ScanEvent.Message(
                        "Não foi possível guardar o documento localmente: ${exception.message ?: exception::class.java.simpleName}",
                        error = true
                    )
                )
                return@launch
            }

            _state.value = _state.value.copy(saving = false)
            // The text depends only on isOnline and the token; the document is stored locally in
            // both cases.
            val message = if (isOnline && session.token.isNotBlank()) {
                "Documento guardado. A sincronização será efetuada automaticamente."
            } else {
                "Documento guardado no dispositivo. Será sincronizado automaticamente quando o WebService ficar disponível."
            }
            // resetAfter asks the screen to start a new scan; reset is not called here.
            _events.emit(ScanEvent.Message(message, resetAfter = true))
        }
    }
}
