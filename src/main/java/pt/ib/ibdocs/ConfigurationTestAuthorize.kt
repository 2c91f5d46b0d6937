/*
 * Runs the server connection test and authorisation for a configuration.
 */
package pt.ib.ibdocs

suspend fun configurationTestAuthorize(config: AppConfig): ConnectionResult =
    WebServiceClient.testAndAuthorize(config)
