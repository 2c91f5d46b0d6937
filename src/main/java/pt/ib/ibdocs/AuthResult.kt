/*
 * Holds an authentication outcome; success and authenticated are separate flags, and the session
 * and license fields default to null or zero.
 */
package pt.ib.ibdocs

data class AuthResult(
    val success: Boolean,
    val authenticated: Boolean,
    val message: String,
    val userCode: String? = null,
    val initials: String? = null,
    val sessionToken: String? = null,
    val sessionExpiresAt: Long = 0L,
    val companyNif: String? = null,
    val licenseValidUntil: String? = null
)
