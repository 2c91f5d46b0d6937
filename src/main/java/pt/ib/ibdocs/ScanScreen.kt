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
    // The factory lambda is remembered per application and session, so every recomposition hands
    // viewModel() the same creator for the same login.
    val createVm = remember(application, session) { { ScanViewModel(application, session) } }
    // One ViewModel per user and token, so a new login starts with a fresh scan state
    val vm: ScanViewModel = viewModel(
        key = "scan_${session.userCode}_${session.token.hashCode()}",
        factory = IBDocsViewModelFactory(createVm),
    )
    val state by vm.state.collectAsState()
    val scanner = remember(context) {
        GmsBarcodeScanning.getClient(
            context,
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build(),
        )
    }
    // Saveable, so the scan button stays disabled if the activity is recreated while the scanner
    // is open.
    var scanning by rememberSaveable { mutableStateOf(false) }
    var expenseDialog by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var pendingPhotoFile by remember { mutableStateOf<File?>(null) }

    // Keyed on the ViewModel, so a new login (which creates a new ViewModel) restarts the
    // collector on its own event stream instead of the old one.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is ScanEvent.SessionExpired -> onSessionExpired(event.message)
                is ScanEvent.Message -> message = event.text to event.isError
                else -> {}
            }
        }
    }

    // Reruns when connectivity returns or the token changes. The list is refreshed only while
    // online, so an offline start keeps whatever expense types the ViewModel already holds.
    LaunchedEffect(isOnline, session.token) {
        if (isOnline) vm.refreshExpenseTypes(true)
    }

    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingPhotoFile
        // Cleared before checking the result, so a cancelled or failed capture never leaves an old
        // file that a later result could attach.
        pendingPhotoFile = null
        if (ok && file != null) {
            scope.launch { vm.attachPhoto(file.absolutePath) }
        }
    }

    fun startScan() {
        // Cleared at the start of each scan so an old error does not stay on screen beside the new
        // attempt.
        scanning = true
        message = null
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                scanning = false
                // A barcode with no raw value is passed on as an empty string, so onQrScanned
                // never receives null.
                vm.onQrScanned(barcode.rawValue.orEmpty())
            }
            .addOnCanceledListener { scanning = false }
            .addOnFailureListener { e ->
                scanning = false
                message = (e.message ?: "Erro ao ler QR") to true
            }
    }

    fun takePhoto() {
        try {
            // A new temporary file for each attempt, so retaking a photo never overwrites the file
            // of an earlier capture. Any failure here or in getUriForFile is shown as an error
            // message instead of crashing.
            val file = File.createTempFile("doc_", ".jpg", context.cacheDir)
            // The authority must match the FileProvider this app declares, or getUriForFile throws
            // and the catch below reports it.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            // Must be set before launch, because the result callback reads it to find out which
            // file the camera wrote.
            pendingPhotoFile = file
            photoLauncher.launch(uri)
        } catch (e: Exception) {
            message = (e.message ?: "Erro ao abrir câmara") to true
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (state.mode == ScanMode.HOME) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                message?.let { (text, isError) ->
                    MessageCard(
                        text,
                        isError,
                        if (isError) MessageTone.ERROR else if (isOnline) MessageTone.SUCCESS else MessageTone.WAITING,
                    )
                }
                ScanHome(
                    scanning = scanning,
                    onStartScan = ::startScan,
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
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                message?.let { (text, isError) ->
                    MessageCard(
                        text,
                        isError,
                        if (isError) MessageTone.ERROR else if (isOnline) MessageTone.SUCCESS else MessageTone.WAITING,
                    )
                }
                // The HOME branch is never reached here because of the outer check, but a when
                // used as an expression needs every mode covered.
                when (state.mode) {
                    ScanMode.QR -> state.document?.let { document ->
                        DocumentForm(
                            atcud = document.atcud,
                            date = qrDateToIso(document.dataDocumento),
                            nifEmitente = document.nifEmitente,
                            totalDocumento = document.totalDocumento,
                            totalImpostos = document.totalImpostos,
                            rawQrCode = document.rawQrCode,
                            manual = false,
                            licenseNif = licenseNif,
                            nifAdquirente = document.nifAdquirente,
                            expenses = state.expenses,
                            selectedExpense = state.selectedExpense,
                            onExpense = { expenseDialog = true },
                            photoPath = state.photoPath,
                            onPhoto = ::takePhoto,
                            onSave = { vm.validate(state) },
                            onQrSave = { atcud, date, nifEmitente, totalDocumento, totalImpostos, rawQrCode ->
                                vm.save(
                                    session, state.selectedExpense, atcud, date, nifEmitente, totalDocumento,
                                    totalImpostos, rawQrCode, document.nifAdquirente, isOnline,
                                )
                            },
                            saving = state.saving,
                            onCancel = { vm.cancel() },
                        )
                    }
                    // A manual form starts empty with today's date in ISO form, for example
                    // 2024-03-05.
                    ScanMode.MANUAL -> DocumentForm(
                        atcud = "",
                        date = LocalDate.now().toString(),
                        nifEmitente = "",
                        totalDocumento = "",
                        totalImpostos = "",
                        rawQrCode = "",
                        manual = true,
                        licenseNif = licenseNif,
                        nifAdquirente = "",
                        expenses = state.expenses,
                        selectedExpense = state.selectedExpense,
                        onExpense = { expenseDialog = true },
                        photoPath = state.photoPath,
                        onPhoto = ::takePhoto,
                        onSave = { vm.validate(state) },
                        onQrSave = { atcud, date, nifEmitente, totalDocumento, totalImpostos, rawQrCode ->
                            vm.save(
                                session, state.selectedExpense, atcud, date, nifEmitente, totalDocumento,
                                totalImpostos, rawQrCode, null, isOnline,
                            )
                        },
                        saving = state.saving,
                        onCancel = { vm.cancel() },
                    )
                    ScanMode.HOME -> Unit
                }
            }
        }
    }

    // Choosing an expense both stores it and closes the dialog. "Fechar" closes it without
    // changing the current selection.
    if (expenseDialog) {
        AlertDialog(
            onDismissRequest = { expenseDialog = false },
            confirmButton = {
                TextButton(onClick = { expenseDialog = false }) { Text("Fechar") }
            },
            title = { Text("Tipo de Despesa") },
            text = {
                Column {
                    state.expenses.forEach { expense ->
                        TextButton(onClick = {
                            vm.selectExpense(expense)
                            expenseDialog = false
                        }) { Text(expense.name) }
                    }
                }
            },
        )
    }
}

@Composable
private fun ScanHome(
    scanning: Boolean,
    onStartScan: () -> Unit,
    onManual: () -> Unit,
    rawInvalid: String?,
    parseError: String?,
    onClearInvalid: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.QrCodeScanner,
            contentDescription = "Ler QR fiscal",
            modifier = Modifier.size(72.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(16.dp))
        Button(
            onClick = onStartScan,
            enabled = !scanning,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            Text(if (scanning) "A abrir câmara…" else "Ler QR")
        }
        Spacer(Modifier.size(32.dp))
        HorizontalDivider(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.size(32.dp))
        OutlinedButton(onClick = onManual, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text("Fatura Manual")
        }
        // The invalid-QR hint appears only when both the raw text and the parse error are set. The
        // raw text can be selected so the user can copy it into a manual form.
        if (rawInvalid != null && parseError != null) {
            Spacer(Modifier.size(16.dp))
            Text("QR não reconhecido. Crie documento manualmente.", color = MaterialTheme.colorScheme.error)
            SelectionContainer { Text(rawInvalid, style = MaterialTheme.typography.bodySmall) }
            OutlinedButton(onClick = onClearInvalid) { Text("Novo") }
        }
    }
}

@Composable
private fun DocumentForm(
    atcud: String, date: String, nifEmitente: String, totalDocumento: String,
    totalImpostos: String, rawQrCode: String, manual: Boolean,
    licenseNif: String,
    nifAdquirente: String, expenses: List<ExpenseType>, selectedExpense: ExpenseType?,
    onExpense: () -> Unit,
    photoPath: String?, onPhoto: () -> Unit,
    onSave: () -> Unit, onQrSave: (String, String, String, String, String, String) -> Unit, saving: Boolean, onCancel: () -> Unit,
) {
    // This only checks the length. "123456789" passes, and so would nine characters that are not
    // digits.
    val emitenteValido = nifEmitente.length == 9
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Documento", style = MaterialTheme.typography.titleMedium)
        ROField("NIF Adquirente", nifAdquirente)
        // In manual mode each field's callback sends the whole current set of values, not only the
        // field that changed.
        if (manual) EditableField("ATCUD", atcud, onQrSave = { onQrSave(atcud, date, nifEmitente, totalDocumento, totalImpostos, rawQrCode) }) else ROField("ATCUD", atcud)
        if (manual) EditableField("Data", date, onQrSave = { onQrSave(atcud, date, nifEmitente, totalDocumento, totalImpostos, rawQrCode) }) else ROField(
            "Data",
            date,
        )
        if (manual) EditableField("NIF Emitente", nifEmitente, onQrSave = { onQrSave(atcud, date, nifEmitente, totalDocumento, totalImpostos, rawQrCode) }) else ROField(
            "NIF Emitente",
            nifEmitente,
        )
        if (manual) EditableField("Total", totalDocumento, onQrSave = { onQrSave(atcud, date, nifEmitente, totalDocumento, totalImpostos, rawQrCode) }) else ROField(
            "Total",
            totalDocumento,
        )
        if (manual) EditableField("Impostos", totalImpostos, onQrSave = { onQrSave(atcud, date, nifEmitente, totalDocumento, totalImpostos, rawQrCode) }) else ROField(
            "Impostos",
            totalImpostos,
        )
        if (!emitenteValido) Text("NIF emitente deve ter 9 algarismos.", color = MaterialTheme.colorScheme.error)

        if (expenses.isNotEmpty()) {
            DropDownMenu(
                label = "Tipo de Despesa",
                options = expenses.map { "${it.name}${if (it.scope == "technabox") " (Acme)" else " (pessoal)"}" },
                selected = selectedExpense?.let { "${it.name}${if (it.scope == "technabox") " (Acme)" else " (pessoal)"}" },
                onSelect = { _ -> onExpense() },
            )
        } else {
            Button(onClick = onExpense) { Text("Selecionar Tipo de Despesa") }
        }

        // The button text changes to a retake label once a photo path exists. A new photo replaces
        // the old path in the ViewModel.
        Button(onClick = onPhoto) { Text(if (photoPath == null) "Tirar Foto da Face Fiscal" else "Repetir Foto") }
        if (photoPath != null) Text("Foto pronta.", color = MaterialTheme.colorScheme.primary)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onSave, enabled = !saving) { Text(if (saving) "A guardar…" else "Guardar") }
            OutlinedButton(onClick = onCancel) { Text("Cancelar") }
        }
    }
}

/**
 * The default values describe the home screen with no document, no photo and no expense selected.
 */
data class ScanUiState(
    val mode: ScanMode = ScanMode.HOME,
    val document: FiscalDocument? = null,
    val parseError: String? = null,
    val rawInvalid: String? = null,
    val expenses: List<ExpenseType> = emptyList(),
    val selectedExpense: ExpenseType? = null,
    val photoPath: String? = null,
    val saving: Boolean = false,
    val missingFaceDoc: Boolean = false,
    val noExpenses: Boolean = false,
    val saveSuccess: SavedDocument? = null,
    val photoFileName: String? = null,
    val expected: Boolean = false,
    val profileName: String? = null,
    val isAdmin: Boolean = false,
)

/**
 * HOME shows the scan entry screen. QR shows read-only fields taken from a scanned document.
 * MANUAL shows editable fields.
 */
enum class ScanMode { HOME, QR, MANUAL }
