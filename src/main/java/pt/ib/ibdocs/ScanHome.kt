/*
 * Draws the first step of a two-step invoice capture flow, plus the label and close button used by
 * an expense type picker dialog. ScanHome holds no state of its own: the caller passes whether a
 * scan is running, the raw text of a rejected QR read with its parse error, and callbacks for
 * scanning, manual entry and clearing the rejected read. The two action buttons always sit at the
 * bottom of the column, pushed down either by the error panel or by an empty spacer that takes the
 * same weighted slot.
 */
package pt.ib.ibdocs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Label of one expense type option in the expense picker dialog.
@Composable
fun ExpenseOptionText(expense: ExpenseType, scope: RowScope) {
    Text(expense.description, modifier = Modifier.fillMaxWidth())
}

// Dismiss button of the expense picker dialog.
@Composable
fun ExpenseDialogDismissButton(expenseDialog: MutableState<Boolean>) {
    // Closing only sets the shared flag to false; whoever owns that state decides to hide the
    // dialog when it reads false.
    TextButton(onClick = { expenseDialog.value = false }) { Text("Fechar") }
}

@Composable
internal fun ScanHome(scanning: Boolean, onScan: () -> Unit, onManual: () -> Unit, rawInvalid: String, parseError: String, onClearInvalid: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Passo 1 de 2 — Escolha uma opção", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
                Text("Use a câmara para ler o QR Code das faturas ou selecione manualmente", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        // A blank raw string means there is no rejected read, so whitespace-only text also shows
        // nothing; parseError is displayed only inside this branch.
        if (rawInvalid.isNotBlank()) {
            // Weight 1 gives this panel all leftover height and makes it scroll, so a long QR
            // payload cannot push the buttons below the screen.
            Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                MessageCard("O QR Code foi lido, mas não corresponde ao formato fiscal esperado: $parseError", isError = true)
                StatusCard("Conteúdo lido", listOf("QR Code" to rawInvalid))
                OutlinedButton(onClick = onClearInvalid, modifier = Modifier.fillMaxWidth()) { Text("Limpar leitura inválida", textAlign = TextAlign.Center) }
            }
        } else Spacer(Modifier.weight(1f))
        OutlinedButton(onClick = onManual, modifier = Modifier.fillMaxWidth().heightIn(min = 74.dp), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 18.dp)) {
            Text("Selecionar manualmente", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
        // The button is disabled while scanning, so a second scan cannot start before the current
        // one finishes; ScanButtonContent receives the same flag.
        Button(onClick = onScan, modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp), enabled = !scanning, contentPadding = PaddingValues(vertical = 16.dp)) {
            ScanButtonContent(scanning)
        }
    }
}
