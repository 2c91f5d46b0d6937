package pt.ib.ibdocs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Documents already on the stand-in server for user U001, dated today. */
fun serverDocuments(count: Int, treatment: (Int) -> String = { "PENDING" }): String = JSONArray().apply {
    repeat(count) { i ->
        put(JSONObject(mapOf(
            "stamp" to "S$i", "atcud" to "SRV-$i", "documentDate" to LocalDate.now().toString(), "total" to "10.00",
            "expenseTypeStamp" to "EXP-MEAL", "expenseType" to "Refeições", "supplierNif" to "123456789", "entityName" to "",
            "observations" to "", "userCode" to "U001", "userInitials" to "AS", "supplierName" to "", "entryMode" to "MANUAL",
            "qrCode" to "", "treatment" to treatment(i), "paid" to (treatment(i) == "APPROVED"), "rejectionReason" to "",
            "hubLinked" to false, "hubArchived" to false, "hubSyncStatus" to "", "photoVersion" to 0
        )))
    }
}.toString()

/**
 * The Search tab: the remote history, the device's pending documents and the remote documents.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var server: StandInServer? = null
    private val store get() = DocumentRepository.get(appContext).store

    @Before fun setUp() {
        resetSingletons()
        connectWifi()
    }

    @After fun tearDown() {
        server?.close()
        resetSingletons()
    }

    private fun openSearch(documents: String? = null) {
        server = StandInServer(documents = documents).also { AppConfigStore.saveServer(appContext, it.url, "Teste", "") }
        rule.logIn()
        rule.waitForText("ONLINE")
        rule.onNodeWithText("Pesquisar").performClick()
    }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun button(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    private fun search() = button("Pesquisar").performScrollTo().performClick()

    @Test fun searchListsTheServerDocumentsForItsFiltersAndPages() {
        openSearch(serverDocuments(43) { if (it == 7) "APPROVED" else "PENDING" })
        search()
        rule.waitForText("Documentos no servidor (43)")
        button("Carregar mais").performScrollTo().performClick()
        rule.waitForIdle()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Carregar mais")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("SRV-0 · 10,00 €").performScrollTo()

        rule.onNodeWithText("Aprovados").performScrollTo().performClick()
        search()
        rule.waitForText("Documentos no servidor (1)")
        rule.onNodeWithText("SRV-7 · 10,00 €").assertExists()
        rule.onNodeWithText("Por pagar").performScrollTo().performClick()
        search()
        rule.waitForText("Documentos no servidor (0)")
    }

    @Test fun pendingDocumentIsEditedThenDeletedAfterConfirming() {
        openSearch()
        server!!.close()
        val id = runBlocking { store.add(request("LOC-1", UserSession("U001", "AS", "ana", false)), "Refeições") }
        rule.waitForText("Pendentes neste dispositivo (1)")
        rule.onNodeWithText("Editar").performClick()
        inDialog("LOC-1").performTextReplacement("LOC-2")
        inDialog("Combustível").performScrollTo().performClick()
        inDialog("Guardar").performClick()
        rule.waitForText("Documento pendente atualizado.")
        val edited = runBlocking { store.find(id)!! }
        assertEquals("LOC-2" to "EXP-FUEL", edited.atcud to edited.expenseTypeStamp)

        rule.onNodeWithText("Eliminar").performClick()
        inDialog("Cancelar").performClick()
        assertEquals(1, runBlocking { store.count("U001") })
        rule.onNodeWithText("Eliminar").performClick()
        inDialog("Eliminar").performClick()
        rule.waitForText("Documento pendente eliminado.")
        assertEquals(0, runBlocking { store.count("U001") })
    }

    @Test fun failedPendingDocumentIsRetriedAndLeavesTheList() {
        openSearch()
        runBlocking {
            val id = store.add(request("RTY-1", UserSession("U001", "AS", "ana", false)), "Refeições")
            store.markState(id, "NEEDS_USER_ACTION", "Recusado pelo servidor.")
        }
        rule.waitForText("Recusado pelo servidor.")
        rule.onNodeWithText("Reenviar").performClick()
        rule.waitForText("Documento sincronizado.")
        rule.waitForText("Pendentes neste dispositivo (0)")
        assertTrue(server!!.documents().contains("RTY-1"))
    }

    @Test fun remoteDocumentIsEditedPhotographedViewedAndDeleted() {
        openSearch(serverDocuments(1))
        search()
        rule.waitForText("SRV-0 · 10,00 €")
        rule.onNodeWithText("Editar").performClick()
        inDialog("Entidade").performTextReplacement("Hotel Sol")
        inDialog("Guardar").performClick()
        rule.waitForText("Documento atualizado.")
        assertTrue(server!!.documents().contains("Hotel Sol"))

        rule.onNodeWithText("Adicionar fotografia").performClick()
        rule.deliverPhoto()
        rule.waitForText("Ver fotografia")
        rule.onNodeWithText("Ver fotografia").performClick()
        rule.waitForText("Fechar")
        val previews = File(appContext.cacheDir, "document_previews")
        assertEquals(1, previews.listFiles()!!.size)
        inDialog("Fechar").performClick()
        rule.waitForIdle()
        assertEquals(0, previews.listFiles()!!.size)

        rule.onNodeWithText("Eliminar").performClick()
        inDialog("Eliminar").performClick()
        rule.waitForText("Documento eliminado.")
        assertFalse(server!!.documents().contains("SRV-0"))
    }

    @Test fun offlineTheRemoteListStaysEmptyAndSaysWhy() {
        openSearch(serverDocuments(3))
        rule.onNodeWithText("Sair").performClick()
        server!!.close()
        rule.logIn()
        rule.waitForText("OFFLINE")
        rule.onNodeWithText("Pesquisar").performClick()
        search()
        rule.waitForText("os documentos do servidor só podem ser pesquisados online")
        assertTrue(rule.onAllNodes(hasText("SRV-", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
