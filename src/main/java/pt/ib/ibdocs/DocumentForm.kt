/*
 * Builds the two screens for registering a fiscal document: a start screen offering QR capture or
 * manual entry, and a scrolling screen that hosts the document form. ScanScreen passes the fields
 * of an extraction to DocumentForm as initial values. DocumentForm keeps each field in saveable
 * state keyed by that value, so a new extraction reseeds it. Date, ATCUD, NIF and total edits go
 * through the onXChange helpers, which also receive the shared validationMessage state;
 * saveDocument reads the same state holders when the user saves. Photo, selection, save and reset
 * are callbacks to the caller, and the saving flag locks the inputs while a save is running.
 */
package pt.ib.ibdocs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank

/**
 * Precondition: extraction must be non-null whenever this is composed, even with manual true,
 * because its fields always seed the form.
 */
@Composable
fun ScanScreen(
    extraction: Extraction?,
    rawQr: String,
    photoPath: String?,
    manual: Boolean,
    licenseNif: String,
    buyerNif: String,
    expenses: List<ExpenseType>,
    selected: ExpenseType?,
    onSelect: () -> Unit,
    onPhoto: () -> Unit,
    onSave: (String, String, String, String, String, String) -> Unit,
    onReset: () -> Unit,
    saving: Boolean,
    onRemovePhoto: () -> Unit
) {
    // Marks the status-bar and display-cutout insets as consumed, so descendants that pad by
    // window insets do not add that space again.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .consumeWindowInsets(WindowInsets.statusBars)
            .consumeWindowInsets(WindowInsets.displayCutout),
        contentPadding = PaddingValues(20.dp, 18.dp, 20.dp, 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            // The non-null assertion throws if extraction is null; the smart cast then lets the
            // later lines read extraction directly.
            DocumentForm(
                initialAtcud = extraction!!.atcud,
                initialDate = extraction.date,
                initialNif = extraction.nif,
                initialTotal = extraction.total,
                initialTotalIva = extraction.totalIva,
                rawQr = rawQr,
                manual = manual,
                licenseNif = licenseNif,
                buyerNif = buyerNif,
                expenses = expenses,
                selected = selected,
                onSelect = onSelect,
                photoPath = photoPath,
                onPhoto = onPhoto,
                onRemovePhoto = onRemovePhoto,
                onSave = onSave,
                saving = saving,
                onReset = onReset
            )
        }
    }
}

/**
 * Start screen with two actions: onCapture starts QR reading and onManual starts a blank manual
 * entry; message is handed to MessageCard as is.
 */
@Composable
fun EmptyScanState(
    message: String?,
    onCapture: () -> Unit,
    onManual: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .consumeWindowInsets(WindowInsets.statusBars)
            .consumeWindowInsets(WindowInsets.displayCutout)
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight plus fillMaxHeight gives the column the whole row. With spacedBy centred
        // vertically, the content sits in the middle when it fits and scrolls when it is taller
        // than the screen, as can happen in landscape.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.CameraAlt,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "Novo registo",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Leia o QR fiscal com precisão ou registe um documento manualmente.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            MessageCard(message)
            Button(
                onClick = onCapture,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 15.dp)
            ) {
                Icon(Icons.Filled.CameraAlt, "Ler QR fiscal", Modifier.size(20.dp))
                Spacer(Modifier.width(9.dp))
                Text("Ler QR fiscal")
            }
            OutlinedButton(
                onClick = onManual,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 15.dp)
            ) {
                Icon(Icons.Filled.Edit, "Entrada manual", Modifier.size(20.dp))
                Spacer(Modifier.width(9.dp))
                Text("Entrada manual")
            }
        }
    }
}

// Editable form for a scanned or manually entered fiscal document.
@Composable
private fun DocumentForm(
    initialAtcud: String,
    initialDate: String,
    initialNif: String,
    initialTotal: String,
    initialTotalIva: String,
    rawQr: String,
    manual: Boolean,
    licenseNif: String,
    buyerNif: String,
    expenses: List<ExpenseType>,
    selected: ExpenseType?,
    onSelect: () -> Unit,
    photoPath: String?,
    onPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    onSave: (String, String, String, String, String, String) -> Unit,
    saving: Boolean,
    onReset: () -> Unit
) {
    // Keyed by initialAtcud, so a new initial value rebuilds the state and drops earlier edits,
    // while edits survive recomposition and configuration changes. The state holder is kept
    // alongside its delegate because the helpers and saveDocument take the holder itself.
    val atcudState = rememberSaveable(initialAtcud) { createAtcudState(initialAtcud) }
    var atcud by atcudState

    val dateState = rememberSaveable(initialDate) { createDateState(initialDate) }
    var date by dateState

    val nifState = rememberSaveable(initialNif) { createNifState(initialNif) }
    var nif by nifState

    val totalState = rememberSaveable(initialTotal) { createTotalState(initialTotal) }
    var total by totalState

    // Has no key, unlike the fiscal fields, so entity and obs keep their text when the initial
    // values change while this form stays composed.
    val entityState = rememberSaveable { createEntityState() }
    var entity by entityState

    val obsState = rememberSaveable { createObsState() }
    var obs by obsState

    // Plain remember rather than rememberSaveable, so a shown validation error is lost on a
    // configuration change.
    val validationMessage = remember { mutableStateOf<String?>(null) }

    var showTechnical by rememberSaveable { mutableStateOf(false) }

    // Compares digits only. For example, buyer "PT 123 456 789" becomes "123456789" and matches
    // licence "123456789". Manual entry always passes, and a buyer NIF without digits (empty
    // included) also passes.
    val nifOk = manual || buyerNif.filter { it.isDigit() }.isBlank() || licenseNif.filter { it.isDigit() } == buyerNif.filter { it.isDigit() }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (manual) "Introdução manual" else "Documento reconhecido",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (manual) "Preencha os dados fiscais essenciais." else "Confirme os dados e complete apenas a classificação.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Icon(
            if (manual) Icons.Filled.Edit else Icons.Filled.CheckCircle,
            null,
            Modifier.size(34.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
    // A mismatch only shows a warning here; it does not disable the save button, but nifOk is
    // passed to saveDocument and to PhotoPreview.
    if (!nifOk) {
        MessageCard("O NIF do adquirente ($buyerNif) não corresponde ao NIF da licença do dispositivo ($licenseNif).", true)
    }
    // A scanned document gets FiscalSection with the same state holders and the extracted total
    // IVA. Manual entry has no IVA field, only date, ATCUD, NIF and total.
    if (!manual) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp)
        ) {
            FiscalSection(initialTotalIva, dateState, atcudState, nifState, totalState)
        }
    } else {
        // Like the text fields below, each change goes through its helper together with
        // validationMessage instead of being written to the state directly.
        DateSelector(
            "Data do documento *",
            date,
            { onDateChange(dateState, validationMessage, it) },
            Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            atcud,
            { onAtcudChange(atcudState, validationMessage, it) },
            Modifier.fillMaxWidth(),
            label = { Text("ATCUD fiscal *") },
            singleLine = true
        )
        // KeyboardType.Number is only a keyboard hint and does not stop other characters from
        // being typed or pasted.
        OutlinedTextField(nif, {
            onNifChange(nifState, validationMessage, it)
        }, Modifier.fillMaxWidth(), label = { Text("NIF do emitente") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        OutlinedTextField(total, {
            onTotalChange(totalState, validationMessage, it)
        }, Modifier.fillMaxWidth(), label = { Text("Total com IVA *") }, trailingIcon = { Text("€") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
    }
    Text(
        "Classificação",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
    OutlinedButton(
        onSelect,
        Modifier.fillMaxWidth(),
        enabled = !saving
    ) {
        Icon(catIconFor(selected, expenses), null, Modifier.size(18.dp))
        Spacer(Modifier.width(9.dp))
        // Label falls back in order: the selected type's description, then a notice when there are
        // no expense types, then the prompt marked as required.
        Text(
            selected?.description ?: if (expenses.isEmpty()) "Tipos de despesa indisponíveis" else "Selecionar tipo de despesa *",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    // Entity and observations are written straight to their state with no helper or validation.
    OutlinedTextField(
        entity,
        { entity = it },
        Modifier.fillMaxWidth(),
        enabled = !saving,
        label = { Text("Entidade") }
    )
    OutlinedTextField(
        obs,
        { obs = it },
        Modifier.fillMaxWidth(),
        enabled = !saving,
        label = { Text("Observações") },
        minLines = 2
    )
    // The last argument is false while saving or when the NIF check fails.
    PhotoPreview(photoPath, onPhoto, onRemovePhoto, nifOk && !saving)
    // The toggle and raw text appear only when rawQr has non-whitespace content.
    if (rawQr.isNotBlank()) {
        TextButton(
            { showTechnical = !showTechnical },
            Modifier.fillMaxWidth()
        ) {
            Icon(if (showTechnical) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null)
            Spacer(Modifier.width(8.dp))
            Text(if (showTechnical) "Ocultar detalhes técnicos" else "Mostrar detalhes técnicos")
        }
        // SelectionContainer lets the user select and copy the raw QR text.
        AnimatedVisibility(showTechnical) { SelectionContainer { Text(rawQr, style = MaterialTheme.typography.bodySmall) } }
    }
    // Shows whatever message the change helpers or saveDocument left in the shared state.
    validationMessage.value?.let { MessageCard(it, true) }
    // Rebuilt whenever any value it reads changes, so the lambda never validates stale field
    // values or an outdated nifOk. saveDocument calls onSave only when every check passed, with
    // entity, obs, date, nif, total, atcud.
    val onConfirm = remember(total, date, atcud, nif, selected, nifOk, onSave, entity, obs) {
        {
            saveDocument(selected, nifOk, onSave, totalState, dateState, atcudState, nifState, validationMessage, entityState, obsState)
        }
    }
    // Disabled only by saving, so a second save cannot start while one is running.
    Button(
        onConfirm,
        Modifier.fillMaxWidth(),
        enabled = !saving,
        contentPadding = PaddingValues(vertical = 15.dp)
    ) {
        // The spinner replaces the save icon while saving, so the button keeps a leading graphic.
        if (saving) CircularProgressIndicator(
            Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onPrimary
        )
        else Icon(Icons.Filled.Save, null)
        Spacer(Modifier.width(9.dp))
        Text("Guardar documento")
    }
    // The same onReset serves both modes; only the label changes, reading "Cancelar" for manual
    // entry.
    TextButton(
        onReset,
        Modifier.fillMaxWidth(),
        enabled = !saving
    ) { Text(if (manual) "Cancelar" else "Ler outro QR") }
}
