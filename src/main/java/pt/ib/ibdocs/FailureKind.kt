/*
 * Lists the categories a failed request can fall into, plus NONE.
 */
package pt.ib.ibdocs

enum class FailureKind {
    NONE, NETWORK, RETRYABLE_SERVER, AUTH, USER_ACTION, DUPLICATE
}
