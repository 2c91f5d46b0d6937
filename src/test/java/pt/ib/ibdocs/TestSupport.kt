package pt.ib.ibdocs

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

val appContext: Application get() = ApplicationProvider.getApplicationContext()

/**
 * The app keeps its database and repository as process-wide singletons, and FileProvider caches its
 * roots; each Robolectric test has a new application and data folder, so they are dropped between tests.
 */
fun resetSingletons() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The old database is closed before its field is nulled so that its file is released. The
    // repository is only dropped.
    listOf(PendingDatabase::class.java to "instance", DocumentRepository::class.java to "instance").forEach { (type, name) ->
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        (field.get(null) as? PendingDatabase)?.close()
        field.set(null, null)
    }
}

/** Points the app at the stand-in server and logs "ana" in through the web service client. */
fun onlineSession(context: Context, server: StandInServer, username: String = "ana", password: String = "ana123"): UserSession {
    val config = AppConfigStore.saveServer(context, server.url, "Teste", "")
    val auth = runBlocking { WebServiceClient.login(config, username, password) }
    // Fails setup at once with the server's message, not later in an unrelated assertion.
    check(auth.authenticated) { auth.message }
    return UserSession(auth.userCode!!, auth.initials!!, username, false, auth.sessionToken!!, auth.sessionExpiresAt)
}

/** Runs the main looper until the condition holds (work on other threads posts back to it). */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Checked before each pass, so a condition that never holds fails after timeoutMs and does
        // not hang.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets background threads progress between looper passes.
        Thread.sleep(20)
    }
}

/**
 * The defaults make a document the server accepts, so tests change only the field they exercise.
 */
fun request(atcud: String, session: UserSession, expense: String = "EXP-MEAL", date: String = "2026-12-01", total: String = "12.50") =
    SaveDocumentRequest(session.userCode, session.initials, "MANUAL", "", expense, atcud, date, "123456789", total, "Restaurante", "")

/** MainActivity under a compose rule, with the singletons reset, Wi-Fi up and the stand-in server closed after each test. */
abstract class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    protected var server: StandInServer? = null

    @Before fun setUp() {
        resetSingletons()
        connectWifi()
    }

    @After fun tearDown() {
        server?.close()
        resetSingletons()
    }
}
