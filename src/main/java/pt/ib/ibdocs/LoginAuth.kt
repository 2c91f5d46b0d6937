/*
 * Signs in online with the username trimmed and the password passed unchanged.
 */
package pt.ib.ibdocs

suspend fun loginAuth(
    config: AppConfig,
    username: String,
    password: String
): AuthResult =
    WebServiceClient.login(config, username.trim(), password)
