package pt.ib.ibdocs

/**
 * Only the username is trimmed; the password is passed exactly as typed.
 */
suspend fun loginAuth(
    cfgDelegate: AppConfig,
    usernameDelegate: String,
    passwordDelegate: String
): AuthResult =
    WebServiceClient.login(cfgDelegate, usernameDelegate.trim(), passwordDelegate)
