package pt.ib.ibdocs

/**
 * Empty token and zero expiry are the defaults, used when no session values are given.
 */
data class UserSession(
    val userCode: String,
    val initials: String,
    val username: String,
    val offline: Boolean,
    // Token de sessão e momento de expiração da sessão.
    val token: String = "",
    val sessionExpiresAt: Long = 0L
)
