/*
 * Tests the Search tab, whose single lazy list holds filters, the device's pending documents and
 * the remote documents from the server. serverDocuments builds the JSON that the server is seeded
 * with. openSearch logs in online, and openSearchOffline adds a logout, a server shutdown and an
 * offline login. Because rows exist only once scrolled to, and results arrive from other threads,
 * helpers scroll the list by node (showText) or by index (atRow) and poll until a text appears.
 * Each test then checks the screen and also the store or the server's documents file.
 */
package pt.ib.ibdocs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Documents already on the stand-in server for user U001, dated today. */
fun serverDocuments(
    count: Int,
    treatment: (Int) -> String = { "PENDING" },
    expense: (Int) -> Pair<String, String> = { "EXP-MEAL" to "Refeições" },
    total: (Int) -> String = { "10.00" }
): String = JSONArray().apply {
    // Document i gets stamp S$i and ATCUD SRV-$i, dated today. It counts as paid only when its
    // treatment is APPROVED.
    repeat(count) { i ->
        put(JSONObject(mapOf(
            "stamp" to "S$i", "atcud" to "SRV-$i", "documentDate" to LocalDate.now().toString(), "total" to total(i),
            "expenseTypeStamp" to expense(i).first, "expenseType" to expense(i).second, "supplierNif" to "123456789", "entityName" to "",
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
class SearchTabTest : MainActivityTest() {
    // A getter, so it reads the repository that is current after each reset.
    private val store get() = DocumentRepository.get(appContext).store

    private fun openSearch(documents: String? = null) {
        // When documents is null, no documents file is seeded.
        server = StandInServer(documents = documents).also { AppConfigStore.saveServer(appContext, it.url, "Teste", "") }
        rule.logIn()
        rule.waitForText("ONLINE")
        rule.onNodeWithText("Pesquisar").performClick()
    }

    // The list is lazy: a row is only there once scrolled to.
    private fun showText(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            rule.waitForIdle()
            // performScrollToNode throws while the text is not in the list; runCatching turns that
            // into a retry until the deadline.
            val found = runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
            if (found) return
            check(System.currentTimeMillis() < end) { "\"$text\" not shown" }
            Thread.sleep(30)
        }
    }

    // Logs in online once, then offline with the web service gone: nothing is synced meanwhile.
    private fun openSearchOffline(documents: String? = null) {
        openSearch(documents)
        rule.onNodeWithText("Sair").performClick()
        server!!.close()
        rule.logIn()
        rule.waitForText("OFFLINE")
        rule.onNodeWithText("Pesquisar").performClick()
    }

    // After a change the list is searched again; the button shows "Pesquisar" once that is done.
    private fun awaitSearch() = showText("Pesquisar").also { rule.waitUntil(10_000) { runCatching { button("Pesquisar").assertExists() }.isSuccess } }

    // Limits the match to a dialog, where labels such as Eliminar repeat those in the list.
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    // Matches only nodes with the Button role, so a heading or text with the same label is not
    // picked.
    private fun button(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    private fun search() {
        showText("Pesquisar")
        button("Pesquisar").performClick()
    }

    // Rows of the list: filters, pending header, remote header, then the remote documents and "load more".
    private fun atRow(index: Int, text: String) = rule.waitUntil(15_000) {
        runCatching {
            rule.onNode(hasScrollAction()).performScrollToIndex(index)
            rule.onNodeWithText(text).assertExists()
        }.isSuccess
    }

    @Test fun searchListsTheServerDocumentsForItsFiltersAndPages() {
        // 43 documents, of which only S7 is approved.
        openSearch(serverDocuments(43, treatment = { if (it == 7) "APPROVED" else "PENDING" }))
        search()
        showText("Documentos no servidor (43)")
        atRow(43, "Carregar mais")
        button("Carregar mais").performClick()
        // The server sorts the newest first, then by stamp: S0 comes last, on the second page.
        atRow(45, "SRV-0 · 10,00 €")
        // With all 43 documents loaded, there is no further page.
        assertTrue(rule.onAllNodes(hasText("Carregar mais")).fetchSemanticsNodes().isEmpty())

        showText("Aprovados")
        rule.onNodeWithText("Aprovados").performClick()
        search()
        showText("Documentos no servidor (1)")
        rule.onNodeWithText("SRV-7 · 10,00 €").assertExists()
        showText("Por pagar")
        // Finds none, because the only approved document, S7, is marked paid by serverDocuments.
        rule.onNodeWithText("Por pagar").performClick()
        search()
        showText("Documentos no servidor (0)")
    }

    @Test fun pendingDocumentIsEditedThenDeletedAfterConfirming() {
        openSearchOffline()
        // Added after the offline login, so no sync sends it to the server.
        val id = runBlocking { store.add(request("LOC-1", UserSession("U001", "AS", "ana", false)), "Refeições") }
        showText("Pendentes neste dispositivo (1)")
        showText("Editar")
        rule.onNodeWithText("Editar").performClick()
        inDialog("LOC-1").performTextReplacement("LOC-2")
        // The expense type is changed inside the dialog, which sets the stamp to EXP-FUEL.
        inDialog("Combustível").performScrollTo().performClick()
        inDialog("Guardar").performClick()
        showText("Documento pendente atualizado.")
        val edited = runBlocking { store.find(id)!! }
        assertEquals("LOC-2" to "EXP-FUEL", edited.atcud to edited.expenseTypeStamp)

        showText("Eliminar")
        rule.onNodeWithText("Eliminar").performClick()
        // Cancelling the confirmation keeps the document in the store.
        inDialog("Cancelar").performClick()
        assertEquals(1, runBlocking { store.count("U001") })
        showText("Eliminar")
        rule.onNodeWithText("Eliminar").performClick()
        inDialog("Eliminar").performClick()
        showText("Documento pendente eliminado.")
        assertEquals(0, runBlocking { store.count("U001") })
    }

    @Test fun failedPendingDocumentIsRetriedAndLeavesTheList() {
        // Online this time, so the resend can reach the server.
        openSearch()
        runBlocking {
            val id = store.add(request("RTY-1", UserSession("U001", "AS", "ana", false)), "Refeições")
            // Marked as needing action, so the list shows its error and a Reenviar button.
            store.markState(id, "NEEDS_USER_ACTION", "Recusado pelo servidor.")
        }
        showText("Recusado pelo servidor.")
        showText("Reenviar")
        rule.onNodeWithText("Reenviar").performClick()
        showText("Documento sincronizado.")
        showText("Pendentes neste dispositivo (0)")
        // The server's documents file now holds the ATCUD, and the local list is empty.
        assertTrue(server!!.documents().contains("RTY-1"))
    }

    @Test fun remoteDocumentIsEditedPhotographedViewedAndDeleted() {
        openSearch(serverDocuments(1))
        search()
        showText("SRV-0 · 10,00 €")
        showText("Editar")
        rule.onNodeWithText("Editar").performClick()
        inDialog("Entidade").performTextReplacement("Hotel Sol")
        inDialog("Guardar").performClick()
        showText("Documento atualizado.")
        awaitSearch()
        // Checks that the edit reached the server's data, not only the screen.
        assertTrue(server!!.documents().contains("Hotel Sol"))

        showText("Adicionar fotografia")
        rule.onNodeWithText("Adicionar fotografia").performClick()
        rule.deliverPhoto()
        showText("Ver fotografia")
        showText("Ver fotografia")
        rule.onNodeWithText("Ver fotografia").performClick()
        rule.waitForText("Fechar")
        val previews = File(appContext.cacheDir, "document_previews")
        // Viewing writes one preview file to the cache, and closing the dialog removes it.
        assertEquals(1, previews.listFiles()!!.size)
        inDialog("Fechar").performClick()
        rule.waitForIdle()
        assertEquals(0, previews.listFiles()!!.size)

        showText("Eliminar")
        rule.onNodeWithText("Eliminar").performClick()
        inDialog("Eliminar").performClick()
        showText("Documento eliminado.")
        assertFalse(server!!.documents().contains("SRV-0"))
    }

    @Test fun offlineTheRemoteListStaysEmptyAndSaysWhy() {
        openSearchOffline(serverDocuments(3))
        search()
        showText("os documentos do servidor só podem ser pesquisados online")
        // No remote row appears, even though the server held 3 documents before it was closed.
        assertTrue(rule.onAllNodes(hasText("SRV-", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
