/*
 * Drives MainActivity through start, online and offline login, configuration, simple QR reading
 * and logout, with top-level helpers that the other screen tests reuse. connectWifi gives the
 * device a Wi-Fi network, scannerSees sets the scanner's next result through a system property,
 * logIn fills and submits the login form, and waitForText polls the semantics tree while idling
 * the UI. Each test that needs the web service starts a StandInServer and stores its URL with
 * AppConfigStore before logging in. Offline cases come from closing that server, or from moving
 * the stored last online validation back in time.
 */
package pt.ib.ibdocs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.mlkit.vision.codescanner.SCANNER_FILE_PROPERTY
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Fields are code:value pairs joined by '*'. The tests expect B to match the device licence NIF, A
 * to be the supplier NIF, F to show as 05/12/2024, H to be the ATCUD and O to be the total 12.30.
 */
const val VALID_QR = "A:123456789*B:500100200*C:PT*D:FS*E:N*F:20241205*G:FS 1/23*H:ABCD1234-23*I1:PT*I7:10.00*I8:2.30*N:2.30*O:12.30*Q:abcd*R:1234"

/** A device with Wi-Fi, so the main screen's polling finds a usable network. */
fun connectWifi() {
    val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
    // Attaches the Wi-Fi capabilities to whatever network is currently active, so a lookup of the
    // active network's capabilities reports Wi-Fi.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Idles the UI until a text shows; work on other threads posts its result back to the main looper. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 15_000) {
    val end = System.currentTimeMillis() + timeoutMs
    // The match is on a substring, so the text may sit inside a longer sentence. Idling after each
    // sleep lets results posted to the main looper reach the composition.
    while (onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
        // Fails and names the missing text once the deadline passes, 15 000 ms by default.
        check(System.currentTimeMillis() < end) { "\"$text\" not shown in $timeoutMs ms" }
        Thread.sleep(30)
        waitForIdle()
    }
}

fun AndroidComposeTestRule<*, *>.logIn(user: String = "ana", password: String = "ana123") {
    // performTextReplacement clears the field first, so a second login after a failed one does not
    // append to the earlier input.
    onNodeWithText("Utilizador").performTextReplacement(user)
    onNodeWithText("Palavra-passe").performTextReplacement(password)
    // Scrolls first, because the button may lie below the visible part of the form.
    onNodeWithText("Entrar").performScrollTo().performClick()
}

/** What the code scanner's camera sees next. */
fun scannerSees(text: String) {
    val file = File.createTempFile("qrcode", ".txt").apply { writeText(text); deleteOnExit() }
    // The scanner takes its result from the file named by this property. Clearing the property
    // later makes the scan fail as a camera error.
    System.setProperty(SCANNER_FILE_PROPERTY, file.path)
}

/**
 * Start, login online and offline, configuration, simple scan and the main screen, through MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class AppShellTest : MainActivityTest() {

    /**
     * Also records the server as the configured web service. tokenTtl is the number of seconds an
     * issued session token stays valid.
     */
    private fun startServer(tokenTtl: Int = 3600) = StandInServer(tokenTtl).also {
        server = it
        AppConfigStore.saveServer(appContext, it.url, "Teste", "")
    }

    private fun waitForText(text: String) = rule.waitForText(text)

    private fun login(user: String, password: String) = rule.logIn(user, password)

    @Test fun onlineLoginReachesTheMainScreenOnline() {
        startServer()
        login("ana", "wrong")
        waitForText("Utilizador ou palavra-passe incorretos.")
        login("ana", "ana123")
        waitForText("ONLINE")
        rule.onNodeWithText("ana").assertExists()
        rule.onNodeWithText("IBDocs · versão 3.012").assertExists()
    }

    @Test fun offlineLoginWorksInsideTheWindowAndIsRefusedOutside() {
        // The server is closed before any online login, so there is no earlier online validation
        // and offline access is refused.
        startServer().close()
        login("ana", "ana123")
        waitForText("acesso offline não está disponível")

        startServer()
        login("ana", "ana123")
        waitForText("ONLINE")
        rule.onNodeWithText("Sair").performClick()
        // After one online login, closing the server makes the next login take the offline path.
        server!!.close()
        login("ana", "ana123")
        waitForText("OFFLINE")
        rule.onNodeWithText("Sair").performClick()

        // Moves the last online validation back 16 days, past the 15-day offline window, so
        // offline login is refused again.
        appContext.getSharedPreferences("ibdocs_config", 0).edit()
            .putLong("last_online_validation", System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000).commit()
        login("ana", "ana123")
        waitForText("acesso offline não está disponível")
    }

    @Test fun configurationTestShowsTheActivationRefusal() {
        val url = startServer().url
        rule.onNodeWithText("Configuração").performScrollTo().performClick()
        // Typed without the scheme and with a trailing slash. The assertion below expects the
        // saved baseUrl to equal the server URL exactly.
        rule.onNodeWithText("Endereço do WebService").performTextReplacement(url.removePrefix("http://") + "/")
        // Typed in lower case and without dashes; the screen is expected to show it upper case and
        // grouped as AB1-C234-5678-9ABC.
        rule.onNodeWithText("Chave de ativação").performTextInput("ab1c23456789abcdef")
        rule.onNodeWithText("AB1-C234-5678-9ABC").assertExists()
        rule.onNodeWithText("Testar e autorizar").performScrollTo().performClick()
        waitForText("Ativação recusada")
        val saved = AppConfigStore.load(appContext)
        // The refused activation still saves the address and the key, but leaves the licence NIF
        // empty.
        assert(saved.baseUrl == url && saved.activationKey == "AB1-C234-5678-9ABC" && saved.licenseNif.isEmpty())
        rule.onNodeWithText("Voltar ao login").performScrollTo().performClick()
        rule.onNodeWithText("Entrar").assertExists()
    }

    @Test fun simpleScanShowsTheDecodedDocumentOrTheError() {
        rule.onNodeWithText("Leitura simples de QR").performScrollTo().performClick()
        scannerSees(VALID_QR)
        rule.onNodeWithText("Ler QR Code").performClick()
        waitForText("Fatura simplificada")
        listOf("Normal", "05/12/2024", "ABCD1234-23", "500100200", "Base tributável à taxa normal", "12.30").forEach {
            rule.onNodeWithText(it, substring = true).assertExists()
        }
        // Text without code:value fields produces the format error, and the raw text is shown.
        scannerSees("isto não é um QR fiscal")
        rule.onNodeWithText("Ler QR Code").performClick()
        waitForText("não tem o formato código:valor")
        rule.onNodeWithText("isto não é um QR fiscal").assertExists()
        // With no scanner file set, the next read fails with the camera error.
        System.clearProperty(SCANNER_FILE_PROPERTY)
        rule.onNodeWithText("Ler QR Code").performClick()
        waitForText("Não foi possível aceder à câmara")
    }

    @Test fun expiredSessionReturnsToTheLoginWithItsNotice() {
        // A token that is valid for 0 seconds has already expired by the first call after login,
        // so the user is sent back to the login screen.
        startServer(tokenTtl = 0)
        login("ana", "ana123")
        waitForText("A sessão do operador expirou")
        rule.onNodeWithText("Entrar").assertExists()
    }

    @Test fun logoutReturnsToTheLogin() {
        startServer()
        login("ana", "ana123")
        waitForText("ONLINE")
        rule.onNodeWithText("Sair").performClick()
        rule.onNodeWithText("Entrar").assertExists()
    }
}
