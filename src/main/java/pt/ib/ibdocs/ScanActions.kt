/*
 * Helpers behind the scan screen that start the camera, the QR scanner and manual entry, and turn
 * their results into ScanViewModel calls. takePhoto creates a uniquely named file under
 * filesDir/pending_photos, stores it in pendingPhotoFile and launches the camera with a
 * FileProvider uri. onPhotoResult then reads and clears that same state, so both calls must be
 * given one shared MutableState. Failures reach messageState as a text paired with true. The save
 * functions build a SaveDocumentRequest tagged QRCODE or MANUAL from the session and the selected
 * expense type.
 */
package pt.ib.ibdocs

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles the camera result: a captured photo is handed to the view model, otherwise the empty file is removed.
private fun onPhotoResult(
    scope: CoroutineScope,
    pendingPhotoFile: MutableState<File?>,
    vm: ScanViewModel,
    ok: Boolean
) {
    val captured = pendingPhotoFile.value
    // Clearing the state first means a second result for the same launch finds null and does
    // nothing.
    pendingPhotoFile.value = null
    if (ok && captured != null) {
        scope.launch {
            vm.setPhotoPath(captured.absolutePath)
        }
    } else {
        // On cancel or failure the camera may have left an empty file, so it is removed; when no
        // file was pending, nothing happens.
        captured?.delete()
    }
}

private fun takePhoto(
    context: Context,
    photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoFile: MutableState<File?>,
    messageState: MutableState<Pair<String, Boolean>?>
) {
    try {
        val directory = File(context.filesDir, "pending_photos").also { it.mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}.jpg")
        // The file is stored before the uri is built so onPhotoResult can find it later, and so
        // the catch block can delete it if getUriForFile or launch throws.
        pendingPhotoFile.value = file
        // The authority is the package name plus ".fileprovider"; if no provider matches it,
        // getUriForFile throws and the catch below reports it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        photoLauncher.launch(uri)
    } catch (error: Exception) {
        pendingPhotoFile.value?.delete()
        pendingPhotoFile.value = null
        // The exception's class name is used when its message is null.
        messageState.value = "Não foi possível abrir a câmara: ${error.message ?: error::class.java.simpleName}" to true
    }
}

internal fun startScan(
    vm: ScanViewModel,
    scanner: GmsBarcodeScanner,
    scanning: MutableState<Boolean>,
    messageState: MutableState<Pair<String, Boolean>?>
) {
    // Before scanning, the flag is set, any old message is cleared and the view model drops its
    // invalid state.
    scanning.value = true
    messageState.value = null
    vm.clearInvalid()
    scanner.startScan()
        .addOnSuccessListener { barcode ->
            scanning.value = false
            // A barcode without a raw value becomes an empty string, which the parser then judges
            // like any other input.
            val raw = barcode.rawValue.orEmpty()

            // On success the parsed document goes to acceptQr; on error, rejectQr gets the raw
            // text along with the parser's message.
            when (val result = FiscalQrParser.parse(raw)) {
                is FiscalQrResult.Success -> vm.acceptQr(result.document)
                is FiscalQrResult.Error -> vm.rejectQr(
                    raw,
                    result.message
                )
            }
        }
        .addOnCanceledListener { scanning.value = false }
        .addOnFailureListener {
            // Success, cancel and failure each reset scanning, so the flag ends when the scan
            // ends.
            scanning.value = false
            messageState.value =
                (it.message ?: "Não foi possível iniciar a leitura do QR Code.") to true
        }
}

private fun startManualEntry(
    vm: ScanViewModel,
    messageState: MutableState<Pair<String, Boolean>?>
) {
    messageState.value = null
    vm.startManual()
}

// Removes the attached photo file, ignoring failures, and clears it from the view model.
internal fun discardPhoto(vm: ScanViewModel, state: State<ScanUiState>) {
    state.value.photoPath?.let { runCatching { File(it).delete() } }
    vm.setPhotoPath(null)
}

// Saves a document read from a fiscal QR code; nothing happens without a selected expense type.
internal fun saveQrDocument(
    state: State<ScanUiState>,
    vm: ScanViewModel,
    session: UserSession,
    fiscal: FiscalDocument,
    isOnline: Boolean,
    entity: String,
    obs: String,
    date: String,
    nif: String,
    total: String,
    atcud: String
) {
    val expense = state.value.selectedExpense ?: return
    // The arguments are positional, so their order must follow SaveDocumentRequest's constructor,
    // with the raw QR text fourth.
    vm.saveDocument(
        SaveDocumentRequest(
            session.userCode, session.initials, "QRCODE", fiscal.rawQrCode,
            expense.stamp, atcud, date, nif, total, entity, obs
        ),
        expense.description,
        isOnline
    )
}

// Saves a manually entered document; nothing happens without a selected expense type.
internal fun saveManualDocument(
    state: State<ScanUiState>,
    vm: ScanViewModel,
    session: UserSession,
    isOnline: Boolean,
    entity: String,
    obs: String,
    date: String,
    nif: String,
    total: String,
    atcud: String
) {
    val expense = state.value.selectedExpense ?: return
    vm.saveDocument(
        SaveDocumentRequest(
            session.userCode, session.initials, "MANUAL", "",
            expense.stamp, atcud, date, nif, total, entity, obs
        ),
        expense.description,
        isOnline
    )
}

@Composable
internal fun ExpenseTypeContent(
    state: ScanUiState,
    vm: ScanViewModel,
    expenseDialog: MutableState<Boolean>
) {
    // With no expense types, only this message shows, so no type can be chosen and both save
    // functions return early.
    if (state.expenses.isEmpty()) {
        Text("Não existem tipos de despesa disponíveis neste dispositivo.")
    } else {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Tapping a type stores it in the view model and closes the dialog by setting
            // expenseDialog to false.
            state.expenses.forEach { expense ->
                TextButton(
                    onClick = {
                        vm.selectExpense(expense)
                        expenseDialog.value = false
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    expenseTypeLabel(expense)
                }
            }
        }
    }
}
