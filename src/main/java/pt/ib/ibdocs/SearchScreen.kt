@file:OptIn(ExperimentalLayoutApi::class)

package pt.ib.ibdocs

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Filter values that the web service understands.
private val TREATMENTS = listOf("ALL" to "Todos", "PENDING" to "Em análise", "APPROVED" to "Aprovados", "REJECTED" to "Recusados")
/**
 * The first element is the value kept in state, the second the chip label; TREATMENTS also labels
 * the remote items.
 */
private val PAYMENTS = listOf("ALL" to "Todos", "PAID" to "Pagos", "UNPAID" to "Por pagar")

/**
 * Remote history with its filters and paging, the pending documents of this device, and the dialogs
 * that edit, delete and photograph them.
 */
@Composable
fun SearchScreen(session: UserSession, isOnline: Boolean, onSessionExpired: (String) -> Unit) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    // The key holds the user code and a hash of the token, so a new session gets a new
    // SearchViewModel instead of one bound to the old session.
    val vm: SearchViewModel = viewModel(
        key = "search_${session.userCode}_${session.token.hashCode()}",
        factory = IBDocsViewModelFactory { SearchViewModel(application, session) }
    )
    val state by vm.state.collectAsState()
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val editLocal = remember { mutableStateOf<PendingDocument?>(null) }
    val deleteLocal = remember { mutableStateOf<PendingDocument?>(null) }
    val editRemote = remember { mutableStateOf<HistoryItem?>(null) }
    val deleteRemote = remember { mutableStateOf<HistoryItem?>(null) }
    val photoItem = remember { mutableStateOf<HistoryItem?>(null) }
    val photoFile = remember { mutableStateOf<File?>(null) }

    // Keyed on vm, so events are collected once per view model and collection restarts only when
    // vm changes.
    LaunchedEffect(vm) { vm.events.collect(FeatureEventCollector(onSessionExpired, message)) }
    // Reruns on each connectivity change; expense types are refreshed for the current state, and
    // going offline also puts the view model in offline mode.
    LaunchedEffect(isOnline) {
        vm.refreshExpenseTypes(isOnline)
        if (!isOnline) vm.setOfflineMode()
    }
    // Both holders are cleared before acting, so a later result can't reuse this item or file. A
    // good capture goes to uploadPhoto; otherwise the file is deleted.
    val remotePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val item = photoItem.value
        val file = photoFile.value
        photoItem.value = null
        photoFile.value = null
        if (ok && item != null && file != null) vm.uploadPhoto(item, file, isOnline) else file?.delete()
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DateSelector("De", state.from, SetFromSetter(vm), Modifier.fillMaxWidth())
                DateSelector("Até", state.to, SetToSetter(vm), Modifier.fillMaxWidth())
                Choices("Tratamento", TREATMENTS, state.treatment, SetTreatmentSetter(vm))
                Choices("Pagamento", PAYMENTS, state.payment, SetPaymentSetter(vm))
                // Clears the previous message so an old result isn't shown next to the new search;
                // disabled while one is running.
                Button({ message.value = null; vm.search(isOnline) }, Modifier.fillMaxWidth(), enabled = !state.loading) {
                    Text(if (state.loading) "A pesquisar..." else "Pesquisar")
                }
                MessageCard(message.value?.first, message.value?.second ?: false)
            }
        }
        item { Text("Pendentes neste dispositivo (${state.localAll.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // Keys must be unique in a LazyColumn; pending documents use id, remote ones stamp.
        items(state.localAll, key = { it.id }) { pending ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${pending.atcud.ifBlank { "Sem ATCUD" }} · ${moneyPt(pending.total)}", fontWeight = FontWeight.Bold)
                    Text("${pending.documentDate} · ${pending.expenseTypeName} · ${pending.state}")
                    if (pending.lastError.isNotBlank()) Text(pending.lastError, color = MaterialTheme.colorScheme.error)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(EditLocalAction(pending, editLocal)) { Text("Editar") }
                        OutlinedButton(DeleteLocalAction(pending, deleteLocal)) { Text("Eliminar") }
                        OutlinedButton(RetryPendingAction(vm, pending, isOnline)) { Text("Reenviar") }
                    }
                }
            }
        }
        item {
            // The server total is shown only after a search, so an unsearched list doesn't read as
            // zero.
            Text("Documentos no servidor" + if (state.searchPerformed) " (${state.totalRemote})" else "", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (!isOnline) MessageCard("Sem ligação ao WebService: os documentos do servidor só podem ser pesquisados online.", tone = MessageTone.WAITING)
            else if (state.searchPerformed && state.remoteItems.isEmpty()) MessageCard("Nenhum documento encontrado para estes filtros.")
        }
        items(state.remoteItems, key = { it.stamp }) { item ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${item.atcud} · ${moneyPt(item.total)}", fontWeight = FontWeight.Bold)
                    // Known treatment codes show their label; unknown codes are shown as received.
                    Text("${item.documentDate} · ${item.expenseType} · ${TREATMENTS.firstOrNull { it.first == item.treatment }?.second ?: item.treatment}${if (item.paid) " · Pago" else ""}")
                    if (item.rejectionReason.isNotBlank()) Text(item.rejectionReason, color = MaterialTheme.colorScheme.error)
                    // The reason is shown only when the photo change is refused.
                    if (!item.photoChangeAllowed && item.photoChangeReason.isNotBlank()) Text(item.photoChangeReason, style = MaterialTheme.typography.bodySmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(EditRemoteAction(item, editRemote)) { Text("Editar") }
                        OutlinedButton(DeleteRemoteAction(item, deleteRemote)) { Text("Eliminar") }
                        if (item.photoChangeAllowed) {
                            OutlinedButton(RemotePhotoAction(item, isOnline, context, remotePhotoLauncher, message, photoItem, photoFile)) {
                                Text(if (item.hasPhoto) "Substituir fotografia" else "Adicionar fotografia")
                            }
                        }
                        if (item.hasPhoto) {
                            // Disabled on every card while any photo is loading (photoLoadingStamp
                            // set).
                            OutlinedButton(OpenRemotePhotoAction(vm, item, isOnline), enabled = state.photoLoadingStamp == null) { Text("Ver fotografia") }
                        }
                    }
                }
            }
        }
        if (state.hasMore) {
            item {
                OutlinedButton({ vm.search(isOnline, reset = false) }, Modifier.fillMaxWidth(), enabled = !state.loadingMore) {
                    Text(if (state.loadingMore) "A carregar..." else "Carregar mais")
                }
            }
        }
    }

    // The save callback closes the dialog itself; cancel only clears editLocal.
    editLocal.value?.let { pending ->
        EditPendingDialog(pending, state.expenses, { editLocal.value = null }) { expense, atcud, date, nif, total, entity, obs, photoPath ->
            vm.updatePending(pending, expense, atcud, date, nif, total, entity, obs, photoPath)
            editLocal.value = null
        }
    }
    editRemote.value?.let { item ->
        val fields = remember(item) { listOf(item.atcud, item.documentDate, item.supplierNif, item.total, item.entityName, item.observations).map { mutableStateOf(it) } }
        // Null when the item's type isn't in the loaded list; saving then falls back to a type
        // built from the item.
        val expense = remember(item) { mutableStateOf(state.expenses.firstOrNull { it.stamp == item.expenseTypeStamp }) }
        AlertDialog(
            onDismissRequest = { editRemote.value = null },
            title = { Text("Editar documento") },
            text = { DocumentFields(fields, expense, state.expenses) },
            confirmButton = {
                TextButton({
                    // List destructuring stops at five components, so observations is read as
                    // fields[5].
                    val (atcud, date, nif, total, entity) = fields.map { it.value }
                    // updateRemote takes entity, observations, date, NIF, total and ATCUD in that
                    // order, not the field order.
                    vm.updateRemote(item, expense.value ?: ExpenseType(item.expenseTypeStamp, item.expenseType), entity, fields[5].value, date, nif, total, atcud, isOnline)
                    editRemote.value = null
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton({ editRemote.value = null }) { Text("Cancelar") } }
        )
    }
    deleteLocal.value?.let { pending ->
        ConfirmDelete("Eliminar o documento pendente ${pending.atcud}?", { deleteLocal.value = null }) { vm.deletePending(pending) }
    }
    deleteRemote.value?.let { item ->
        ConfirmDelete("Eliminar o documento ${item.atcud} do servidor?", { deleteRemote.value = null }) { vm.deleteRemote(item, isOnline) }
    }
    state.photoViewerPath?.let { path -> PhotoViewer(path, state.photoViewerTitle, vm::closePhotoViewer) }
}

@Composable
private fun Choices(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, text) -> FilterChip(selected == value, { onSelect(value) }, { Text(text) }) }
    }
}

@Composable
private fun ConfirmDelete(text: String, onClose: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Confirmar eliminação") },
        text = { Text(text) },
        confirmButton = { TextButton({ onConfirm(); onClose() }) { Text("Eliminar") } },
        dismissButton = { TextButton(onClose) { Text("Cancelar") } }
    )
}

// ATCUD, date, supplier NIF, total, entity and observations, with the expense type.
@Composable
private fun DocumentFields(fields: List<MutableState<String>>, expense: MutableState<ExpenseType?>, expenses: List<ExpenseType>) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("ATCUD", "Data", "NIF do emitente", "Total", "Entidade", "Observações").forEachIndexed { index, label ->
            if (index == 1) DateSelector(label, fields[1].value, { fields[1].value = it })
            else OutlinedTextField(fields[index].value, { fields[index].value = it }, label = { Text(label) })
        }
        Text("Tipo de despesa: ${expense.value?.description ?: "—"}", fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            expenses.forEach { option -> FilterChip(expense.value?.stamp == option.stamp, { expense.value = option }, { Text(option.description) }) }
        }
    }
}

@Composable
private fun EditPendingDialog(
    pending: PendingDocument,
    expenses: List<ExpenseType>,
    onClose: () -> Unit,
    onSave: (ExpenseType, String, String, String, String, String, String, String?) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fields = remember(pending) {
        listOf(pending.atcud, pending.documentDate, pending.supplierNif, pending.total, pending.entityName, pending.observations).map { mutableStateOf(it) }
    }
    // Never null: a type missing from expenses is rebuilt from the pending document's stamp and
    // name, and DocumentFields only sets options from the list.
    val expense = remember(pending) { mutableStateOf<ExpenseType?>(expenses.firstOrNull { it.stamp == pending.expenseTypeStamp } ?: ExpenseType(pending.expenseTypeStamp, pending.expenseTypeName)) }
    val photoPath = remember(pending) { mutableStateOf(pending.photoPath) }
    val pendingCapture = remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Same pattern as the remote launcher: the holder is cleared first, a failed capture deletes
    // the file, and a good one is handled in a coroutine.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val captured = pendingCapture.value
        pendingCapture.value = null
        if (ok && captured != null) scope.launch { PhotoResultHandler(pending, captured, { error = it }, photoPath).run() } else captured?.delete()
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (pending.remoteStamp.isBlank()) "Editar documento pendente" else "Fotografia do documento") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A document already saved on the server only waits for its photo.
                if (pending.remoteStamp.isBlank()) DocumentFields(fields, expense, expenses)
                MessageCard(error, true)
                OutlinedButton(TakePhotoAction(context, pending, launcher, { error = it }, pendingCapture)) {
                    Text(if (photoPath.value == null) "Fotografar documento" else "Repetir fotografia")
                }
                if (photoPath.value != null) Text("Fotografia: ${File(photoPath.value!!).name}", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton({
                val (atcud, date, nif, total, entity) = fields.map { it.value }
                // expense.value is never null here (see its initial value), so !! can't throw.
                onSave(expense.value!!, atcud, date, nif, total, entity, fields[5].value, photoPath.value)
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClose) { Text("Cancelar") } }
    )
}

@Composable
private fun PhotoViewer(path: String, title: String, onClose: () -> Unit) {
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Decoding runs on IO; until it ends, the placeholder text is shown.
    LaunchedEffect(path) { bitmap = withContext(Dispatchers.IO) { loadPhotoViewerPreview(path) } }
    // usePlatformDefaultWidth = false lets the card fill the screen width.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Card(Modifier.fillMaxSize().padding(12.dp)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                bitmap?.let {
                    Image(
                        it.asImageBitmap(), title,
                        Modifier.weight(1f).fillMaxWidth()
                            .pointerInput(Unit) { toggleZoomOnDoubleTap(scale, offset) }
                            .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue, translationX = offset.value.x, translationY = offset.value.y)
                    )
                } ?: Text("A preparar a fotografia...", Modifier.weight(1f))
                Button(onClose, Modifier.fillMaxWidth()) { Text("Fechar") }
            }
        }
    }
}

// Starts the camera for a pending document; the capture goes to filesDir/pending_photos.
internal fun takePhoto(
    context: Context,
    item: PendingDocument,
    photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    onError: (String) -> Unit,
    pendingCapture: MutableState<File?>
) {
    try {
        // The item id plus a random UUID gives each capture its own file, so a retake doesn't
        // overwrite the current photo. mkdirs does nothing when the folder exists.
        val file = File(File(context.filesDir, "pending_photos").apply { mkdirs() }, "${item.id}_${UUID.randomUUID()}.jpg")
        pendingCapture.value = file
        // getUriForFile throws when the authority or folder isn't set up for the provider; the
        // catch below then removes the file.
        photoLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    } catch (error: Exception) {
        // pendingCapture already points at the new file, so a failed launch deletes it and leaves
        // no stale capture.
        pendingCapture.value?.delete()
        pendingCapture.value = null
        onError("Não foi possível abrir a câmara: ${error.message ?: error::class.java.simpleName}")
    }
}

// Starts the camera for a document on the server, where it allows a photo change.
internal fun takeRemotePhoto(
    isOnline: Boolean,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    photoItem: MutableState<HistoryItem?>,
    photoFile: MutableState<File?>,
    item: HistoryItem
) {
    // Offline is checked before permission, so offline wins when both apply.
    when {
        !isOnline -> message.value = "O WebService está offline. Volte a tentar a fotografia quando estiver online." to true
        !item.photoChangeAllowed -> message.value = item.photoChangeReason.ifBlank { "A fotografia deste documento não pode ser alterada." } to true
        else -> try {
            // A temporary file in cacheDir; the launcher result deletes it unless the capture is
            // uploaded.
            val file = File.createTempFile("remote_", ".jpg", context.cacheDir)
            photoItem.value = item
            photoFile.value = file
            launcher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
        } catch (error: Exception) {
            photoFile.value?.delete()
            photoItem.value = null
            photoFile.value = null
            message.value = "Não foi possível abrir a câmara: ${error.message ?: error::class.java.simpleName}" to true
        }
    }
}
