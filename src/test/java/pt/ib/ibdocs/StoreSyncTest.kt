/*
 * Checks the data layer without the UI: DocumentRepository's store and sync, ScanViewModel's
 * expense types and save, WebServiceClient's failure kinds, the pending database's upgrade from
 * version 1, SyncPolicy, SecureStore and the offline window in the saved config. Each test
 * instance has its own StandInServer. setUp resets the singletons and opens an online session
 * against that server, and tearDown resets again and stops it. Several tests close the server
 * midway so that later calls fail at the network level.
 */
package pt.ib.ibdocs

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Local store, sync, expense types and the web service client, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class StoreSyncTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh server, and tearDown
     * closes it.
     */
    private val server = StandInServer()
    private lateinit var session: UserSession
    private lateinit var repository: DocumentRepository

    @Before fun setUp() {
        resetSingletons()
        session = onlineSession(appContext, server)
        repository = DocumentRepository.get(appContext)
    }

    @After fun tearDown() {
        resetSingletons()
        server.close()
    }

    @Test fun pendingDocumentWithPhotoIsSyncedAndLeavesTheStore() = runBlocking {
        val photo = File(appContext.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The photo file belongs to the pending document: after a successful sync the local file
        // is deleted and the server holds one photo.
        repository.addPending(request("ABCD-1", session), "Refeições", photo.path)

        val summary = repository.syncAll(session)

        assertEquals(1, summary.synchronized)
        assertEquals(0, repository.store.count(session.userCode))
        assertFalse(photo.exists())
        assertTrue(server.documents().contains("\"ABCD-1\""))
        assertEquals(1, File(server.dataDir, "photos").listFiles()!!.size)
    }

    @Test fun duplicateOnTheServerIsResolved() = runBlocking {
        // Saves DUP-1 on the server first, so the lower-case pending copy clashes with it.
        WebServiceClient.saveDocument(repository.config(), session.token, request("DUP-1", session))
        repository.addPending(request("dup-1", session), "Refeições", null)

        val summary = repository.syncAll(session)

        // The clash counts as both resolved and completed, and the pending row leaves the store.
        assertEquals(1, summary.resolvedDuplicates)
        assertEquals(1, summary.completed)
        assertEquals(0, repository.store.count(session.userCode))
    }

    @Test fun failuresStayInTheStoreMarkedByKind() = runBlocking {
        // An unknown expense stamp is refused by the server. The row is marked NEEDS_USER_ACTION
        // rather than kept for a retry.
        val refused = repository.addPending(request("BAD-1", session, expense = "NO-SUCH-TYPE"), "?", null)
        assertEquals(1, repository.syncAll(session).requiresAction)
        assertEquals("NEEDS_USER_ACTION", repository.store.find(refused)!!.state)

        val unreachable = repository.addPending(request("NET-1", session), "Refeições", null)
        // With the server gone, the next sync fails at the network level. The row stays as RETRY
        // with one attempt counted.
        server.close()
        val summary = repository.syncAll(session)

        assertEquals(1, summary.failed)
        assertEquals("RETRY", repository.store.find(unreachable)!!.state)
        assertEquals(1, repository.store.find(unreachable)!!.attempts)
    }

    @Test fun expenseTypesAreFetchedThenServedFromTheCacheOffline() {
        // Online, the types are fetched from the server.
        val online = ScanViewModel(appContext, session)
        online.refreshExpenseTypes(isOnline = true)
        // refreshExpenseTypes finishes off the calling thread, so this polls for the result.
        waitFor { online.state.value.expenses.isNotEmpty() }
        server.close()

        val offline = ScanViewModel(appContext, session)
        // Offline, with the server already closed, the same list is expected from the cache.
        offline.refreshExpenseTypes(isOnline = false)

        assertEquals(online.state.value.expenses, offline.state.value.expenses)
        assertTrue(offline.state.value.expenses.any { it.description == "Refeições" })
    }

    @Test fun migrationFromVersion1KeepsTheRowsAndTurnsErrorIntoRetry() = runBlocking {
        resetSingletons()
        // Deletes any earlier file, so the hand-made version-1 schema is the one that gets opened.
        val file = appContext.getDatabasePath("ibdocs_pending.db").apply { parentFile!!.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE pending_documents (id TEXT NOT NULL PRIMARY KEY, user_code TEXT NOT NULL, user_initials TEXT NOT NULL, " +
                    "entry_mode TEXT NOT NULL, qr_code TEXT NOT NULL, expense_stamp TEXT NOT NULL, expense_name TEXT NOT NULL, atcud TEXT NOT NULL, " +
                    "document_date TEXT NOT NULL, supplier_nif TEXT NOT NULL, total TEXT NOT NULL, entity_name TEXT NOT NULL, " +
                    "observations TEXT NOT NULL, photo_path TEXT, state TEXT NOT NULL, last_error TEXT NOT NULL, attempts INTEGER NOT NULL, created_at INTEGER NOT NULL)"
            )
            // Row a is in state ERROR and row b is PENDING, created at 1000 and 1001 ms.
            listOf("a" to "ERROR", "b" to "PENDING").forEachIndexed { i, (id, state) ->
                db.execSQL(
                    "INSERT INTO pending_documents VALUES (?, 'U001', 'AS', 'MANUAL', '', 'EXP-MEAL', 'Refeições', ?, '2026-01-02', '123456789', '1.00', '', '', NULL, ?, 'falhou', 2, ?)",
                    arrayOf(id, "ATCUD-$id", state, 1000L + i)
                )
            }
            // Stamps the file as version 1, so opening PendingDatabase has to upgrade it.
            db.version = 1
        }

        val rows = PendingDatabase.get(appContext).pendingDao().list("U001")

        assertEquals(listOf("a", "b"), rows.map { it.id })
        // The upgrade keeps the order, turns ERROR into RETRY and copies created_at into
        // updatedAt. The new remoteStamp column is empty.
        assertEquals(listOf("RETRY", "PENDING"), rows.map { it.state })
        assertEquals(listOf(1000L, 1001L), rows.map { it.updatedAt })
        assertEquals("", rows[0].remoteStamp)
    }

    @Test fun failuresAreClassifiedForTheCallers() = runBlocking {
        var status = 500
        var body = "{\"message\":\"Servidor em manutenção\"}"
        // A local HttpServer on a free port answers with whatever status and body the variables
        // hold at request time, so each loop turn only changes status.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val config = repository.config().copy(baseUrl = "http://127.0.0.1:${http.address.port}")
            // 5xx, 408 and 429 are retryable, 401 and 403 are authentication failures, 409 is a
            // duplicate, and 400 and 422 need the user.
            val expected = mapOf(
                500 to FailureKind.RETRYABLE_SERVER, 503 to FailureKind.RETRYABLE_SERVER, 408 to FailureKind.RETRYABLE_SERVER,
                429 to FailureKind.RETRYABLE_SERVER, 401 to FailureKind.AUTH, 403 to FailureKind.AUTH,
                409 to FailureKind.DUPLICATE, 400 to FailureKind.USER_ACTION, 422 to FailureKind.USER_ACTION
            )
            for ((code, kind) in expected) {
                status = code
                val result = WebServiceClient.saveDocument(config, "t", request("X", session))
                assertEquals("HTTP $code", kind, result.failureKind)
                assertEquals("HTTP $code", code == 409, result.duplicate)
                // For every status, the message comes from the message field of the JSON body.
                assertEquals("Servidor em manutenção", result.message)
            }
            status = 404
            body = ""
            // With an empty body, the client falls back to a text that names the HTTP status.
            assertEquals("O WebService recusou o pedido (HTTP 404).", WebServiceClient.history(config, "t", "", "", "U", "ALL", null, 1, 10).message)
            status = 401
            val refused = WebServiceClient.login(config, "ana", "x")
            // A 401 on login counts as a completed call with refused credentials: success is true
            // and authenticated is false.
            assertTrue(refused.success)
            assertFalse(refused.authenticated)
        } finally {
            http.stop(0)
        }
        // Port 1 on loopback is expected to refuse connections, so every call below fails at the
        // network level.
        val closed = repository.config().copy(baseUrl = "http://127.0.0.1:1")
        val offline = WebServiceClient.login(closed, "ana", "ana123")
        assertFalse(offline.success)
        assertEquals(FailureKind.NETWORK, WebServiceClient.expenseTypes(closed, "t").failureKind)
        assertFalse(WebServiceClient.health(closed))
    }

    @Test fun doubleTapOnSaveStoresTheDocumentOnce() {
        // The second call comes before the first one's duplicate lookup returns.
        val vm = ScanViewModel(appContext, session)
        // Two saves in a row, as from a double tap; only one document may be stored.
        repeat(2) { vm.saveDocument(request("TWICE-1", session), "Refeições", isOnline = true) }
        waitFor { runBlocking { repository.store.count(session.userCode) } >= 1 && !vm.state.value.saving }
        // The extra wait and the main-looper idle give a late second save time to land before the
        // count is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runBlocking { repository.store.count(session.userCode) })
    }

    @Test fun syncPolicy() {
        // Nothing pending means no auto sync. With the second argument true, one pending document
        // syncs even 1 ms after the last sync; with it false, the gap must reach
        // MIN_AUTO_SYNC_INTERVAL_MS, and one millisecond short is refused.
        assertFalse(SyncPolicy.shouldAutoSync(0, true, 0L, 1_000_000L))
        assertTrue(SyncPolicy.shouldAutoSync(1, true, 999_999L, 1_000_000L))
        assertFalse(SyncPolicy.shouldAutoSync(1, false, 1_000_000L - SyncPolicy.MIN_AUTO_SYNC_INTERVAL_MS + 1, 1_000_000L))
        assertTrue(SyncPolicy.shouldAutoSync(1, false, 1_000_000L - SyncPolicy.MIN_AUTO_SYNC_INTERVAL_MS, 1_000_000L))
    }

    @Test fun secureStoreRoundTripBlankAndGarbage() {
        SecureStore.init(appContext)
        val sealed = SecureStore.encrypt("segredo-123")
        // The sealed text does not contain the plaintext, yet it decrypts back to it.
        assertFalse(sealed.contains("segredo"))
        assertEquals("segredo-123", SecureStore.decrypt(sealed))
        // Blank input seals to an empty string, and empty or malformed input decrypts to an empty
        // string instead of throwing.
        assertEquals("", SecureStore.encrypt(" "))
        assertEquals("", SecureStore.decrypt(""))
        assertEquals("", SecureStore.decrypt("bm90IGEgc2VhbGVkIHZhbHVl"))
        assertEquals("", SecureStore.decrypt("%%%"))
    }

    @Test fun offlineWindowIsFifteenDaysCappedByTheLicence() {
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        val base = AppConfigStore.load(appContext).copy(lastOnlineUserCode = "U001", offlinePasswordHash = "h", licenseValidUntil = "")
        // 14 days since the last online validation is inside the window and 16 days is outside. 0
        // means the user was never validated online.
        assertTrue(base.copy(lastOnlineValidation = now - 14 * day).offlineAccessValid)
        assertFalse(base.copy(lastOnlineValidation = now - 16 * day).offlineAccessValid)
        assertFalse(base.copy(lastOnlineValidation = 0L).offlineAccessValid)
        // Without a stored offline password hash, there is no offline access.
        assertFalse(base.copy(lastOnlineValidation = now, offlinePasswordHash = "").offlineAccessValid)
        val licenceEnded = base.copy(lastOnlineValidation = now, licenseValidUntil = LocalDate.now().minusDays(1).toString())
        assertFalse(licenceEnded.offlineAccessValid)
        // A licence that ended yesterday closes the window with 0 days left. A licence ending in 3
        // days caps the remaining days at 3.
        assertEquals(0L, licenceEnded.offlineDaysRemaining)
        val licenceEndsSoon = base.copy(lastOnlineValidation = now, licenseValidUntil = LocalDate.now().plusDays(3).toString())
        assertEquals(3L, licenceEndsSoon.offlineDaysRemaining)
    }
}
