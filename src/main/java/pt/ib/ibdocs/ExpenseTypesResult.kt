/*
 * Holds the outcome of fetching expense types, with an optional failure kind and HTTP code.
 */
package pt.ib.ibdocs

data class ExpenseTypesResult(
    val success: Boolean,
    val message: String,
    val items: List<ExpenseType>,
    val failureKind: FailureKind = FailureKind.NONE,
    val httpCode: Int? = null
)
