package pt.ib.ibdocs

/**
 * The report's figures as the server gives them: documents and total per expense type, and overall.
 */
data class ReportResult(
    val success: Boolean,
    val message: String,
    val failureKind: FailureKind = FailureKind.NONE,
    val httpCode: Int? = null,
    val documents: Int = 0,
    val total: String = "0.00",
    val lines: List<ReportLine> = emptyList()
)

/**
 * One line per expense type. The total stays text and is formatted by moneyPt, which returns
 * non-numeric text unchanged.
 */
data class ReportLine(val expenseType: String, val documents: Int, val total: String)
