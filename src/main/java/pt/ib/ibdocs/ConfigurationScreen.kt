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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Web service URL, device name and activation key; "test and authorize" asks the web service to
 * authorize this device.
 */
@Composable
fun ConfigurationScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stored = remember { AppConfigStore.load(context) }
    var url by remember { mutableStateOf(stored.baseUrl) }
    var deviceName by remember { mutableStateOf(stored.deviceName) }
    var activationKey by remember { mutableStateOf(stored.activationKey) }
    var testing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    fun save(): AppConfig = AppConfigStore.saveServer(context, url, deviceName, activationKey).also {
        url = it.baseUrl
        activationKey = it.activationKey
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Configuração", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Endereço do WebService") }, singleLine = true)
        OutlinedTextField(deviceName, { deviceName = it }, Modifier.fillMaxWidth(), label = { Text("Nome do dispositivo") }, singleLine = true)
        OutlinedTextField(
            activationKey, { activationKey = AppConfigStore.formatActivationKey(it) }, Modifier.fillMaxWidth(),
            label = { Text("Chave de ativação") }, singleLine = true
        )
        Text("ID do dispositivo: ${stored.deviceId}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        MessageCard(message?.first, message?.second ?: false, if (message?.second == false) MessageTone.SUCCESS else MessageTone.ERROR)
        Button({
            save()
            message = "Configuração guardada." to false
        }, Modifier.fillMaxWidth(), enabled = !testing) { Text("Guardar") }
        OutlinedButton({
            val config = save()
            testing = true
            message = null
            scope.launch {
                val result = configurationTestAuthorize(config)
                testing = false
                if (result.success) AppConfigStore.saveLicenseNif(context, result.companyNif)
                message = result.message to !result.success
            }
        }, Modifier.fillMaxWidth(), enabled = !testing) { Text(if (testing) "A testar..." else "Testar e autorizar") }
        TextButton({ vm.show(AppScreen.LOGIN) }, Modifier.fillMaxWidth()) { Text("Voltar ao login") }
    }
}
