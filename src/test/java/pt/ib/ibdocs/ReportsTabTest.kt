/*
 * Opens the Reports tab after an online login against a server seeded with three documents dated
 * today. It then checks the counts and totals for the default range, for an empty range and for an
 * expired session.
 */
package pt.ib.ibdocs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Reports tab: the web service's report for a date range.
 */
@RunWith(RobolectricTestRunner::class)
class ReportsTabTest : MainActivityTest() {

    private fun openReports(tokenTtl: Int = 3600) {
        // Document 0 is fuel at 40.10. Documents 1 and 2 are meals at 12.50 and 7.25, so meals
        // show 19,75 € and the grand total is 59,85 € over 3 documents.
        val documents = serverDocuments(3, expense = { if (it == 0) "EXP-FUEL" to "Combustível" else "EXP-MEAL" to "Refeições" }, total = { listOf("40.10", "12.50", "7.25")[it] })
        server = StandInServer(tokenTtl, documents).also { AppConfigStore.saveServer(appContext, it.url, "Teste", "") }
        rule.logIn()
        rule.waitForText("ONLINE")
        rule.onNodeWithText("Relatórios").performClick()
    }

    private fun load() = rule.onNodeWithText("Obter relatório").performScrollTo().performClick()

    @Test fun rangeWithDocumentsShowsCountsAndTotals() {
        openReports()
        load()
        rule.waitForText("Por tipo de despesa")
        rule.onNodeWithText("Combustível (1)").assertExists()
        rule.onNodeWithText("40,10 €").assertExists()
        rule.onNodeWithText("Refeições (2)").assertExists()
        rule.onNodeWithText("19,75 €").assertExists()
        rule.onNodeWithText("59,85 €").performScrollTo().assertExists()
        rule.onNodeWithText("3").assertExists()
    }

    @Test fun rangeWithNoDocumentsShowsZero() {
        openReports()
        // January 2020 holds none of the seeded documents, which are dated today, so the total is
        // 0,00 € and the count is 0.
        rule.onNodeWithText("De").performTextReplacement("2020-01-01")
        rule.onNodeWithText("Até").performTextReplacement("2020-01-31")
        load()
        rule.waitForText("0,00 €")
        rule.onNodeWithText("0").performScrollTo().assertExists()
    }

    @Test fun expiredSessionReturnsToTheLogin() {
        // The token lasts two seconds, and the 2.5 s wait below makes the report request meet an
        // expired session.
        openReports(tokenTtl = 2)
        Thread.sleep(2_500)
        load()
        rule.waitForText("A sessão do operador expirou")
        rule.onNodeWithText("Entrar").assertExists()
    }
}
