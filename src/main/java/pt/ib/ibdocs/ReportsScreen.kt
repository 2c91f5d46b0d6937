package pt.ib.ibdocs

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The web service's report for a date range: documents and totals per expense type and overall.
 */
@Composable
fun ReportsScreen(session: UserSession, onSessionExpired: (String) -> Unit) {
    // The view model needs the Application, not the Activity context.
    val application = LocalContext.current.applicationContext as Application
    // The key includes the user and a hash of the token. A new session gets a fresh view model
    // instead of one bound to the old token.
    val vm: ReportsViewModel = viewModel(
        key = "reports_${session.userCode}_${session.token.hashCode()}",
        factory = IBDocsViewModelFactory { ReportsViewModel(application, session) }
    )
    val state by vm.state.collectAsState()
    // The screen's own message, as text and an error flag. It is not part of the view model state.
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Keyed on vm, so collection restarts only when a new view model is created for a new session.
    LaunchedEffect(vm) { vm.events.collect(FeatureEventCollector(onSessionExpired, message)) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Relatório de despesas", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        DateSelector("De", state.from, vm::setFrom, Modifier.fillMaxWidth())
        DateSelector("Até", state.to, vm::setTo, Modifier.fillMaxWidth())
        // The old message is cleared before loading, so an earlier error is not shown next to the
        // new report. The button is disabled while loading.
        Button({ message.value = null; vm.load() }, Modifier.fillMaxWidth(), enabled = !state.loading) {
            Text(if (state.loading) "A carregar..." else "Obter relatório")
        }
        MessageCard(message.value?.first, message.value?.second ?: false)
        // With no result yet, neither card is shown.
        state.result?.let { report ->
            StatusCard(
                "Por tipo de despesa",
                report.lines.map { "${it.expenseType} (${it.documents})" to moneyPt(it.total) }
            )
            // The document count is shown as a plain number; only the total goes through moneyPt.
            StatusCard("Total", listOf("Documentos" to report.documents.toString(), "Total" to moneyPt(report.total)))
        }
    }
}
