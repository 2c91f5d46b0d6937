/*
 * Immutable report state; dates default to the first of this month through today.
 */
package pt.ib.ibdocs

import java.time.LocalDate

data class ReportsUiState(
    val from: String = LocalDate.now().withDayOfMonth(1).toString(),
    val to: String = LocalDate.now().toString(),
    val result: ReportResult? = null,
    val loading: Boolean = false,
)
