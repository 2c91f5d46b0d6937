/*
 * Tests the Scan tab on a device that has been online once and is now offline. setUp logs in
 * online so that the expense types reach ExpenseCache. It then logs out, closes the server and
 * logs in again offline, so saved documents stay in the local store instead of being synced. Tests
 * supply scans through scannerSees and photos through deliverPhoto, then read DocumentRepository's
 * store for user U001 to check what was kept.
 */
package pt.ib.ibdocs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The camera app: writes a JPEG to the Uri that the app handed it and returns OK. */
fun AndroidComposeTestRule<*, MainActivity>.deliverPhoto(width: Int = 64, height: Int = 48) {
    // The photo button starts a camera intent for a result; this waits up to 5 s for that intent
    // before taking it.
    waitUntil(5_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val started = shadowOf(activity).nextStartedActivityForResult
    @Suppress("DEPRECATION")
    val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    activity.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Returns RESULT_OK with an empty Intent, so the app must read the photo from the Uri it
    // passed.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    waitForIdle()
}

/**
 * The Scan tab: a fiscal QR or a manual document, its expense type and photo, saved locally.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StandInServer

    /**
     * A getter, so each use reads the repository that is current after resetSingletons.
     */
    private val store get() = DocumentRepository.get(appContext).store

    @Before fun setUp() {
        resetSingletons()
        connectWifi()
        server = StandInServer()
        AppConfigStore.saveServer(appContext, server.url, "Teste", "")
        rule.logIn()
        rule.waitForText("ONLINE")
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the expense types to be cached, because the offline session below
        // can only offer types from this cache.
        while (ExpenseCache.load(appContext).isEmpty() && System.currentTimeMillis() < end) rule.waitForIdle()
        // From here on the documents stay on the device: an offline session, with the web service gone.
        rule.onNodeWithText("Sair").performClick()
        server.close()
        rule.logIn()
        rule.waitForText("OFFLINE")
    }

    @After fun tearDown() {
        // Clears the scanner file so the next test does not read this test's QR.
        System.clearProperty(com.google.mlkit.vision.codescanner.SCANNER_FILE_PROPERTY)
        resetSingletons()
    }

    private fun chooseExpense(name: String) {
        rule.onNodeWithText("Selecionar tipo de despesa *").performScrollTo().performClick()
        // Picks the named type from the list that the previous click opened.
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
    }

    private fun save() {
        rule.onNodeWithText("Guardar documento").performScrollTo().performClick()
    }

    @Test fun fiscalQrWithExpenseAndPhotoIsSavedAsPending() {
        scannerSees(VALID_QR)
        rule.onNodeWithText("Digitalizar agora").performClick()
        rule.waitForText("Documento reconhecido")
        rule.onNodeWithText("ABCD1234-23").assertExists()
        chooseExpense("Refeições")
        rule.onNodeWithText("Fotografar documento").performScrollTo().performClick()
        rule.deliverPhoto()
        rule.waitForText("Repetir fotografia")
        rule.onNodeWithText("Entidade").performScrollTo().performTextReplacement("Café Central")
        save()
        rule.waitForText("Documento guardado")

        // single() fails unless exactly one document was stored.
        val saved = runBlocking { store.list("U001") }.single()
        // 20241205 is stored as 2024-12-05. The supplier NIF comes from field A and the total from
        // field O, while the expense stamp and name come from the chosen type.
        assertEquals(listOf("ABCD1234-23", "2024-12-05", "123456789", "12.30", "EXP-MEAL", "Refeições", "QRCODE", "Café Central"),
            listOf(saved.atcud, saved.documentDate, saved.supplierNif, saved.total, saved.expenseTypeStamp, saved.expenseTypeName, saved.entryMode, saved.entityName))
        assertEquals(VALID_QR, saved.qrCode)
        val photo = BitmapFactory.decodeFile(saved.photoPath)
        // The stored photo keeps deliverPhoto's default size of 64 by 48.
        assertEquals(64 to 48, photo.width to photo.height)
        rule.waitForText("Digitalizar agora")
    }

    @Test fun qrForAnotherBuyerIsHeldBack() {
        // Only the buyer NIF changes, so the QR no longer matches the licence NIF 500100200.
        scannerSees(VALID_QR.replace("B:500100200", "B:999999990"))
        rule.onNodeWithText("Digitalizar agora").performClick()
        rule.waitForText("O NIF do adquirente (999999990) não corresponde ao NIF da licença do dispositivo (500100200).")
        chooseExpense("Refeições")
        save()
        rule.waitForText("O NIF do adquirente não corresponde ao NIF da licença do dispositivo.")
        // The save is refused, so nothing reaches the store.
        assertEquals(0, runBlocking { store.count("U001") })
    }

    @Test fun manualDocumentIsValidatedThenSaved() {
        rule.onNodeWithText("Selecionar manualmente").performClick()
        rule.waitForText("Introdução manual")
        // Entered with spaces and a comma decimal; the saved row holds 123456789 and 7.50.
        rule.onNodeWithText("NIF do emitente").performTextReplacement("123 456 789")
        rule.onNodeWithText("Total com IVA *").performTextReplacement("7,50")
        chooseExpense("Combustível")
        save()
        // Saving without an ATCUD is refused before anything is stored.
        rule.waitForText("Indique o ATCUD.")
        assertEquals(0, runBlocking { store.count("U001") })

        // Typed in lower case and stored upper case as MAN-42.
        rule.onNodeWithText("ATCUD fiscal *").performScrollTo().performTextReplacement("man-42")
        save()
        rule.waitForText("Documento guardado")
        val saved = runBlocking { store.list("U001") }.single()
        assertEquals(listOf("MAN-42", "123456789", "7.50", "MANUAL", "EXP-FUEL"), listOf(saved.atcud, saved.supplierNif, saved.total, saved.entryMode, saved.expenseTypeStamp))
    }

    @Test fun duplicateAtcudIsRefused() {
        // Puts a pending DUP-7 straight into the store. The lower-case dup-7 typed below is
        // expected to clash with it.
        runBlocking { store.add(request("DUP-7", UserSession("U001", "AS", "ana", false)), "Refeições") }
        rule.onNodeWithText("Selecionar manualmente").performClick()
        rule.onNodeWithText("ATCUD fiscal *").performTextReplacement("dup-7")
        rule.onNodeWithText("NIF do emitente").performTextReplacement("123456789")
        rule.onNodeWithText("Total com IVA *").performTextReplacement("3")
        chooseExpense("Refeições")
        save()
        rule.waitForText("Este ATCUD já existe nos documentos locais pendentes.")
        assertEquals(1, runBlocking { store.count("U001") })
    }

    @Test fun invalidQrShowsItsRawText() {
        scannerSees("https://example.invalid/not-fiscal")
        rule.onNodeWithText("Digitalizar agora").performClick()
        rule.waitForText("O QR Code foi lido, mas não corresponde ao formato fiscal esperado")
        rule.onNodeWithText("https://example.invalid/not-fiscal").assertExists()
        rule.onNodeWithText("Limpar leitura inválida").performScrollTo().performClick()
        rule.waitForIdle()
        // After clearing, the raw text no longer appears anywhere on screen.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("https://example.invalid/not-fiscal")).fetchSemanticsNodes().isEmpty())
    }
}
