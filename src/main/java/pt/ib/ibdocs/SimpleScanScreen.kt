/*
 * Scans a QR code with the Google Play services code scanner, passes its raw text to
 * FiscalQrParser.parse and shows the outcome as cards. The scan callbacks write three pieces of
 * remembered state (raw text, parse result, failure message), and each write recomposes the column
 * below. A Success shows the decoded document in four StatusCards, an Error shows its message with
 * the raw text, and null shows nothing.
 */
package pt.ib.ibdocs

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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Reads a fiscal QR without logging in and shows what FiscalQrParser decoded, or its error.
 */
@Composable
fun SimpleScanScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // Keyed on context, so one client limited to QR codes is reused across recompositions and
    // rebuilt only when the context changes.
    val scanner = remember(context) {
        GmsBarcodeScanning.getClient(context, GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
    }
    // Kept apart from result so the Error branch can show the text that was actually read.
    var raw by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<FiscalQrResult?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Leitura simples", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Button({
            // Clears only an earlier scanner failure; the previous result stays on screen until a
            // new scan succeeds.
            message = null
            scanner.startScan()
                .addOnSuccessListener { barcode ->
                    raw = barcode.rawValue.orEmpty()
                    // raw was just set from rawValue, with a missing value turned into an empty
                    // string, so parse never receives null here.
                    result = FiscalQrParser.parse(raw)
                }
                .addOnFailureListener { message = it.message ?: "Não foi possível ler o QR Code." }
        }, Modifier.fillMaxWidth()) { Text("Ler QR Code") }
        MessageCard(message, true)
        when (val r = result) {
            is FiscalQrResult.Success -> {
                val d = r.document
                StatusCard("Documento", listOf(
                    "Tipo" to FiscalQrParser.descricaoTipoDocumento(d.tipoDocumento),
                    "Estado" to FiscalQrParser.descricaoEstadoDocumento(d.estadoDocumento),
                    "Data" to d.dataFormatada,
                    "Identificação" to d.identificacaoDocumento,
                    "ATCUD" to d.atcud
                ))
                StatusCard("Intervenientes", listOf(
                    "NIF do emitente" to d.nifEmitente,
                    "NIF do adquirente" to d.nifAdquirente,
                    "País do adquirente" to d.paisAdquirente
                ))
                StatusCard("Campos fiscais", d.camposFiscais.map { (code, value) -> "$code · ${FiscalQrParser.descricaoCampoFiscal(code)}" to value })
                // listOfNotNull drops the optional totals that are null, so their rows are left
                // out, while the total of taxes and the document total are always listed.
                StatusCard("Totais", listOfNotNull(
                    d.naoSujeitoIva?.let { "Não sujeito a IVA" to it },
                    d.impostoSelo?.let { "Imposto do selo" to it },
                    "Total de impostos" to d.totalImpostos,
                    d.retencoesFonte?.let { "Retenções na fonte" to it },
                    "Total do documento" to d.totalDocumento
                ))
            }
            is FiscalQrResult.Error -> {
                MessageCard(r.message, true)
                // orEmpty only matters before any scan; once parse has produced an Error, raw
                // holds the scanned text.
                StatusCard("Conteúdo lido", listOf("QR Code" to raw.orEmpty()))
            }
            null -> Unit
        }
        // The scan state lives only in remember, so leaving the screen discards it and a later
        // visit starts empty.
        TextButton({ vm.show(AppScreen.LOGIN) }, Modifier.fillMaxWidth()) { Text("Voltar ao login") }
    }
}
