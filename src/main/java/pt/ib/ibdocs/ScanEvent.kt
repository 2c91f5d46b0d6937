/*
 * Defines the two kinds of event that a scan screen handles.
 */
package pt.ib.ibdocs

sealed interface ScanEvent {
    data class Message(val text: String, val error: Boolean = false, val resetAfter: Boolean = false) : ScanEvent
    /**
     * Defaults to a Portuguese prompt to log in again.
     */
    data class SessionExpired(
        val message: String = "A sessão do operador expirou. Efetue novamente o login.",
    ) : ScanEvent
}
