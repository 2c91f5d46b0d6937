/*
 * Describes the outcome of one document save.
 */
package pt.ib.ibdocs

data class SaveDocumentResult(
    val success: Boolean,
    val message: String,
    val stamp: String? = null,
    val duplicate: Boolean = false,
    val failureKind: FailureKind = FailureKind.NONE,
    val httpCode: Int? = null,
) {
    /**
     * True only for NETWORK or RETRYABLE_SERVER failures; NONE and any other kind are not
     * retryable.
     */
    val retryable: Boolean
        get() = failureKind == FailureKind.NETWORK || failureKind == FailureKind.RETRYABLE_SERVER
}
