package pt.ib.ibdocs

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Online login against the web service; when it can't be reached, the offline login within the
 * window that the last online login opened.
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept for the life of this screen. The fields start from the stored
    // credentials, and the banner below checks this snapshot, not the current config.
    val stored = remember { AppConfigStore.load(context) }
    var username by remember { mutableStateOf(stored.username) }
    var password by remember { mutableStateOf(stored.password) }
    var rememberCredentials by remember { mutableStateOf(stored.rememberCredentials) }
    var loading by remember { mutableStateOf(false) }
    // The text and whether it is an error; null hides the card.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // The notice is consumed right after it is copied, so it is shown once and not again on the
    // next composition.
    LaunchedEffect(vm.loginNotice) {
        vm.loginNotice?.let {
            message = it to true
            vm.consumeLoginNotice()
        }
    }

    fun login() {
        // Reloaded on every press, so an address saved in the configuration screen is used without
        // recreating this screen.
        val config = AppConfigStore.load(context)
        if (config.baseUrl.isBlank()) {
            message = "Configure o endereço do WebService antes de entrar." to true
            return
        }
        if (username.isBlank() || password.isBlank()) {
            message = "Indique o utilizador e a palavra-passe." to true
            return
        }
        loading = true
        message = null
        // Runs on Main because the result writes Compose state and shows a Toast.
        scope.launch(Dispatchers.Main) {
            val result = loginAuth(config, username, password)
            loading = false
            // The order matters. An authenticated answer wins. An answer that refused the login
            // shows the server's message and never falls back to offline. Only a call that did not
            // succeed tries the offline check.
            when {
                result.success && result.authenticated -> {
                    // When the server gives no company NIF, the licence NIF from the config is
                    // used.
                    val nif = result.companyNif ?: config.licenseNif
                    AppConfigStore.saveOnlineIdentity(context, username, result.userCode.orEmpty(), result.initials.orEmpty(), nif, password, result.licenseValidUntil)
                    AppConfigStore.saveCredentials(context, username, password, rememberCredentials)
                    // Only the digits of the NIF are passed on, so spaces or a country prefix in
                    // it are dropped.
                    vm.authorize(
                        nif.filter { it.isDigit() },
                        UserSession(result.userCode.orEmpty(), result.initials.orEmpty(), username.trim(), false, result.sessionToken.orEmpty(), result.sessionExpiresAt)
                    )
                }
                result.success -> message = result.message to true
                AppConfigStore.verifyOfflineCredentials(config, username, password) -> {
                    AppConfigStore.saveCredentials(context, username, password, rememberCredentials)
                    Toast.makeText(context, "WebService indisponível: sessão offline (${config.offlineDaysRemaining} dia(s) restantes).", Toast.LENGTH_LONG).show()
                    // The offline session takes the user code, initials and username saved at the
                    // last online login, not the typed username.
                    vm.authorize(config.licenseNif, UserSession(config.lastOnlineUserCode, config.lastOnlineInitials, config.lastOnlineUsername, offline = true))
                }
                // Offline refused: the window has lapsed here, otherwise the credentials differ
                // from the last online login.
                !config.offlineAccessValid -> message = "${result.message}\nO acesso offline não está disponível: é necessário um login online válido nos últimos 15 dias, dentro da licença." to true
                else -> message = "${result.message}\nUtilizador ou palavra-passe diferentes do último login online." to true
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("IBDocs", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
        Text("Registo de documentos de despesa", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Uses the snapshot taken on entry, so the banner stays until the screen is recreated.
        if (stored.baseUrl.isBlank()) MessageCard("O WebService ainda não está configurado. Abra a configuração.", tone = MessageTone.WAITING)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Utilizador") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Palavra-passe") },
            singleLine = true, visualTransformation = PasswordVisualTransformation()
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Memorizar credenciais", Modifier.weight(1f))
            Switch(rememberCredentials, { rememberCredentials = it })
        }
        MessageCard(message?.first, message?.second ?: false)
        // Disabled while a login runs, so a second tap cannot start a parallel login.
        Button(::login, Modifier.fillMaxWidth(), enabled = !loading) { Text(if (loading) "A entrar..." else "Entrar") }
        OutlinedButton({ vm.show(AppScreen.SIMPLE_SCAN) }, Modifier.fillMaxWidth()) { Text("Leitura simples de QR") }
        OutlinedButton({ vm.show(AppScreen.CONFIGURATION) }, Modifier.fillMaxWidth()) { Text("Configuração") }
        Spacer(Modifier.padding(8.dp))
        AppFooter()
    }
}
