/*
 * Supplies the action helpers and small composables for a document entry form whose fields live in
 * MutableState holders passed in by the caller. The change handlers and toggleTechnical write
 * those holders through get/set helpers. saveDocument reads them all, checks them in order, then
 * either posts a validation message or hands the cleaned values to onSave. The remaining
 * composables render button contents, the technical-details toggle, the raw QR card and
 * label/value rows.
 */
package pt.ib.ibdocs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate

internal fun onEntityChanged(entityState: MutableState<String>, text: String) {
  setEntity(entityState, text)
}

internal fun onObsChanged(obsState: MutableState<String>, text: String) {
  setObs(obsState, text)
}

internal fun toggleTechnical(showTechnicalState: MutableState<Boolean>) {
  // Flips the current flag, so two calls in a row restore the original value.
  setShowTechnical(showTechnicalState, !getShowTechnical(showTechnicalState))
}

@Composable
internal fun RowScope.TechnicalToggleLabel(showTechnicalState: MutableState<Boolean>) {
  // The icon and the text read the same flag, so they always change together.
  Icon(
    if (getShowTechnical(showTechnicalState)) {
      Icons.Default.ExpandLess
    } else {
      Icons.Default.ExpandMore
    },
    contentDescription = null,
  )
  Spacer(Modifier.width(6.dp))
  Text(
    if (getShowTechnical(showTechnicalState)) {
      "Ocultar detalhes técnicos"
    } else {
      "Ver detalhes técnicos"
    },
  )
}

@Composable
internal fun AnimatedVisibilityScope.RawQrStatus(rawQr: String) {
  StatusCard(
    "QR Code original",
    listOf("Conteúdo" to rawQr),
  )
}

// Validates the fields in order; the first failing check becomes the validation message.
internal fun saveDocument(
  selected: ExpenseType?,
  nifOk: Boolean,
  onSave: (String, String, String, String, String, String) -> Unit,
  totalState: MutableState<String>,
  dateState: MutableState<String>,
  atcudState: MutableState<String>,
  nifState: MutableState<String>,
  validationMessageState: MutableState<String?>,
  entityState: MutableState<String>,
  obsState: MutableState<String>,
) {
  // A comma decimal separator is accepted, so "12,50" parses as 12.50. Text that cannot be parsed
  // yields null, which the total check then rejects.
  val total = getTotal(totalState).replace(',', '.').toBigDecimalOrNull()
  val validation = when {
    // LocalDate.parse expects ISO yyyy-MM-dd text, and a day that does not exist also makes it
    // throw.
    getDate(dateState).isBlank() || runCatching { LocalDate.parse(getDate(dateState)) }.isFailure ->
      "Selecione uma data de documento válida."

    getAtcud(atcudState).isBlank() -> "Indique o ATCUD."
    // Only the length is compared here, so an 8-character NIF fails.
    getNif(nifState).length != 9 -> "O NIF do vendedor deve ter 9 dígitos."
    // Zero passes this check and only negative totals are rejected.
    total == null || total.signum() < 0 -> "Indique um valor total válido."
    selected == null -> "Selecione o tipo de despesa."
    // This check comes last, so any field error is reported before a buyer NIF mismatch.
    !nifOk -> "O NIF do adquirente não corresponde ao NIF da licença do dispositivo."
    else -> null
  }
  if (validation != null) {
    setValidationMessage(validationMessageState, validation)
    return
  }
  // Clears any earlier message before saving.
  setValidationMessage(validationMessageState, null)
  // The arguments go in the order entity, obs, date, NIF, total, ATCUD, and only entity, obs and
  // ATCUD are trimmed. The total cannot be null once validation passes, and toPlainString writes
  // it without exponent notation, so 1E+2 becomes "100".
  onSave(
    getEntity(entityState).trim(),
    getObs(obsState).trim(),
    getDate(dateState),
    getNif(nifState),
    total!!.toPlainString(),
    getAtcud(atcudState).trim(),
  )
}

@Composable
internal fun RowScope.SaveButtonContent(saving: Boolean) {
  if (saving) {
    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(8.dp))
    Text("A gravar...")
  } else {
    Icon(Icons.Default.Save, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Gravar documento")
  }
}

@Composable
internal fun RowScope.CancelButtonContent(manual: Boolean) {
  Text(if (manual) "Cancelar e voltar ao scan" else "Descartar e fazer novo scan")
}

@Composable
internal fun FiscalLine(label: String, value: String, strong: Boolean = false) {
  // The label takes a fixed 120dp column and the value fills the remaining width, aligned to the
  // end. A blank value is shown as a dash.
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
    Text(
      label,
      Modifier.width(120.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )
    Text(
      value.ifBlank { "—" },
      Modifier.weight(1f),
      fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium,
      textAlign = TextAlign.End,
    )
  }
}
