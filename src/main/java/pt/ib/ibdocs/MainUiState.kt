/*
 * Connection state and sync flag; the defaults are CHECKING and not syncing.
 */
package pt.ib.ibdocs

data class MainUiState(val connection: ConnectionState = ConnectionState.CHECKING, val syncing: Boolean = false)
