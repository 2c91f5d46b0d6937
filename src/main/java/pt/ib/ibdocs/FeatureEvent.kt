/*
 * A closed set of events a feature emits: a message, possibly an error, or session expiry.
 */
package pt.ib.ibdocs

sealed interface FeatureEvent {
    data class Message(val text: String, val error: Boolean = false) : FeatureEvent
    data class SessionExpired(val message: String = "A sessão do operador expirou. Efetue novamente o login.") : FeatureEvent
}
