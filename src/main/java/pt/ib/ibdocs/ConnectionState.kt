package pt.ib.ibdocs

/**
 * CHECKING is a third state, so it is neither online nor offline until a check completes.
 */
enum class ConnectionState {
    CHECKING,   // ainda a verificar
    ONLINE,
    OFFLINE
}
