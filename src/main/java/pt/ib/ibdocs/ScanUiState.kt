/*
 * Immutable scan-screen state holding the mode, the parsed document or the invalid raw text with
 * its error, expense choices, a saving flag and a photo path.
 */
package pt.ib.ibdocs

data class ScanUiState(
    val mode: ScanMode = ScanMode.HOME,
    val document: FiscalDocument? = null,
    val rawInvalid: String = "",
    val parseError: String = "",
    val expenses: List<ExpenseType> = emptyList(),
    val selectedExpense: ExpenseType? = null,
    val saving: Boolean = false,
    val photoPath: String? = null
)
