/*
 * Drives the capture of a fiscal document: the user scans a QR code or types the data by hand,
 * attaches a photo, picks an expense type and saves. State comes from a ScanViewModel scoped to
 * the current user and token, and one-off events from it are routed through ScanEventCollector
 * into the on-screen message. In HOME mode the scan entry view is shown. Otherwise the ScanScreen
 * overload taking an Extraction shows a form filled from the parsed document or left blank. Photos
 * go through a cache file exposed by FileProvider, and expense types are refetched whenever the
 * device is online.
 */
package pt.ib.ibdocs

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun ScanScreen(
    licenseNif: String,
    session: UserSession,
    isOnline: Boolean,
    onSessionExpired: (String) -> Unit,
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    val scope = rememberCoroutineScope()
    // The factory lambda is remembered per application and session, so the ViewModel factory
    // always builds a ViewModel for the session currently shown.
    val createVm = remember(application, session) { { ScanViewModel(application, session) } }
    // One ViewModel per user and token, so a new login starts with a fresh scan state
    val vm: ScanViewModel = viewModel(
        key = "scan_${session.userCode}_${session.token.hashCode()}",
        factory = IBDocsViewModelFactory(createVm),
    )
    // The State object itself is kept, not only its delegated value, because the photo, save and
    // discard helpers take the holder rather than a snapshot.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    // The client only accepts QR codes and is rebuilt only when the context changes.
    val scanner = remember(context) {
        GmsBarcodeScanning.getClient(
            context,
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build(),
        )
    }
    // Only the scanning flag uses rememberSaveable, so it survives configuration changes, while
    // the dialog, message and pending photo reset to their defaults.
    val scanningState = rememberSaveable { mutableStateOf(false) }
    val scanning by scanningState
    val expenseDialogState = remember { mutableStateOf(false) }
    var expenseDialog by expenseDialogState
    // The pair holds the message text and whether it is an error, and null hides the message card.
    val messageState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var message by messageState
    // This holds the temp file between launching the camera and receiving its result.
    var pendingPhotoFile by remember { mutableStateOf<File?>(null) }

    // Keyed on vm, so event collection restarts against the new ViewModel after a login changes
    // the key.
    LaunchedEffect(vm) {
        vm.events.collect(ScanEventCollector(vm, onSessionExpired, messageState))
    }

    // This reruns when connectivity or the token changes, and fetches only while online.
    LaunchedEffect(isOnline, session.token) {
        if (isOnline) vm.refreshExpenseTypes(true)
    }

    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingPhotoFile
        // The pending file is cleared before the result is checked, so a cancelled capture does
        // not carry its file into the next one.
        pendingPhotoFile = null
        // ok is false when the camera returns without saving a picture.
        if (ok && file != null) {
            scope.launch { handleCapturedPhoto(file, stateHolder, vm) }
        }
    }

    fun takePhoto() {
        try {
            // The URI authority is the package name followed by .fileprovider.
            val file = File.createTempFile("doc_", ".jpg", context.cacheDir)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            // The file is set before launch so the result callback can find it.
            pendingPhotoFile = file
            photoLauncher.launch(uri)
        } catch (e: Exception) {
            // Any failure, such as temp file creation, URI mapping or a missing camera activity,
            // becomes an error message, with a fixed text when the exception has none.
            message = (e.message ?: "Erro ao abrir câmara") to true
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (state.mode == ScanMode.HOME) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Errors use the ERROR tone, and other messages use SUCCESS when online or WAITING
                // when offline, so a save made offline reads as pending.
                message?.let { (text, isError) ->
                    MessageCard(
                        text,
                        isError,
                        if (isError) MessageTone.ERROR else if (isOnline) MessageTone.SUCCESS else MessageTone.WAITING,
                    )
                }
                // onManual clears any old message before switching to manual entry.
                ScanHome(
                    scanning = scanning,
                    onScan = { startScan(vm, scanner, scanningState, messageState) },
                    onManual = {
                        message = null
                        vm.startManual()
                    },
                    rawInvalid = state.rawInvalid,
                    parseError = state.parseError,
                    onClearInvalid = vm::clearInvalid,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
        } else {
            message?.let { (text, isError) ->
                MessageCard(
                    text,
                    isError,
                    if (isError) MessageTone.ERROR else if (isOnline) MessageTone.SUCCESS else MessageTone.WAITING,
                )
            }
            val document = state.document
            // A non-HOME mode with no parsed document also falls back to the blank manual form,
            // which keeps the document!! uses below from running on null.
            val manual = state.mode == ScanMode.MANUAL || document == null
            // Manual entry starts with empty fields and today's date in ISO form. A scanned
            // document has its QR date converted through qrDateToIso.
            ScanScreen(
                extraction = if (manual) Extraction("", LocalDate.now().toString(), "", "", "")
                else Extraction(document!!.atcud, qrDateToIso(document.dataDocumento), document.nifEmitente, document.totalDocumento, document.totalImpostos),
                rawQr = document?.rawQrCode.orEmpty(),
                photoPath = state.photoPath,
                manual = manual,
                licenseNif = licenseNif,
                buyerNif = document?.nifAdquirente.orEmpty(),
                expenses = state.expenses,
                selected = state.selectedExpense,
                onSelect = { expenseDialog = true },
                onPhoto = ::takePhoto,
                onSave = { entity, obs, date, nif, total, atcud ->
                    if (manual) saveManualDocument(stateHolder, vm, session, isOnline, entity, obs, date, nif, total, atcud)
                    else saveQrDocument(stateHolder, vm, session, document!!, isOnline, entity, obs, date, nif, total, atcud)
                },
                onReset = { vm.reset() },
                saving = state.saving,
                onRemovePhoto = { discardPhoto(vm, stateHolder) },
            )
        }
    }

    // onSelect opens this dialog, and it closes on an outside tap or through the state passed to
    // the dismiss button and the content.
    if (expenseDialog) {
        AlertDialog(
            onDismissRequest = { expenseDialog = false },
            confirmButton = { ExpenseDialogDismissButton(expenseDialogState) },
            title = { Text("Tipo de Despesa") },
            text = { ExpenseTypeContent(state, vm, expenseDialogState) },
        )
    }
}
