/*
 * Carries a connection check's outcome, with an optional company NIF and a registration flag.
 */
package pt.ib.ibdocs

data class ConnectionResult(
    val success: Boolean,
    val message: String,
    val companyNif: String? = null,
    val registeredNow: Boolean = false
)
