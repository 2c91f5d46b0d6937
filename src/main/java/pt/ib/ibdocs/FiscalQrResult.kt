/*
 * Parse outcome: a built document or a user-facing error message.
 */
package pt.ib.ibdocs

sealed class FiscalQrResult {
    data class Success(val document: FiscalDocument) : FiscalQrResult()
    data class Error(val message: String) : FiscalQrResult()
}
