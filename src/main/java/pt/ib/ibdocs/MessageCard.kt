package pt.ib.ibdocs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pt.ib.ibdocs.ui.theme.StatusErrorContainer
import pt.ib.ibdocs.ui.theme.StatusErrorContent
import pt.ib.ibdocs.ui.theme.StatusNeutralContainer
import pt.ib.ibdocs.ui.theme.StatusNeutralContent
import pt.ib.ibdocs.ui.theme.StatusSuccessContainer
import pt.ib.ibdocs.ui.theme.StatusSuccessContent
import pt.ib.ibdocs.ui.theme.StatusWaitingContainer
import pt.ib.ibdocs.ui.theme.StatusWaitingContent

/**
 * A message in the Status colours of its tone; nothing is shown for null.
 */
@Composable
fun MessageCard(text: String?, isError: Boolean = false, tone: MessageTone = if (isError) MessageTone.ERROR else MessageTone.DEFAULT) {
    // Null renders nothing, so callers can pass an optional message without checking it.
    if (text == null) return
    // The tone defaults from isError. An explicit tone overrides isError, as the login banner does
    // with WAITING.
    val (container, content) = when (tone) {
        MessageTone.ERROR -> StatusErrorContainer to StatusErrorContent
        MessageTone.SUCCESS -> StatusSuccessContainer to StatusSuccessContent
        MessageTone.WAITING -> StatusWaitingContainer to StatusWaitingContent
        MessageTone.DEFAULT -> StatusNeutralContainer to StatusNeutralContent
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = container, contentColor = content)) {
        // The colour is set on the Text as well, so the tone's content colour is used even where a
        // theme style would override it.
        Text(text, Modifier.padding(14.dp), color = content)
    }
}

/**
 * A titled card of label and value rows.
 */
@Composable
fun StatusCard(title: String, rows: List<Pair<String, String>>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            rows.forEach { (label, value) ->
                Row(Modifier.fillMaxWidth()) {
                    // A fixed 140 dp label column lines the values up across rows. Values are
                    // right-aligned in the rest of the width.
                    Text(label, Modifier.width(140.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A blank value shows a dash, so the row does not look cut off.
                    Text(value.ifBlank { "—" }, Modifier.weight(1f), textAlign = TextAlign.End)
                }
            }
        }
    }
}
