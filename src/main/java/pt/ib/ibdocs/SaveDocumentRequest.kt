/*
 * Bundles the fields for saving a document as strings, including user, supplier NIF, ATCUD, total
 * and an optional request id.
 */
package pt.ib.ibdocs

data class SaveDocumentRequest(
    val userCode: String,
    val userInitials: String,
    val entryMode: String,
    val qrCode: String,
    val expenseTypeStamp: String,
    val atcud: String,
    val documentDate: String,
    val supplierNif: String,
    val total: String,
    val entityName: String,
    val observations: String,
    val clientRequestId: String = "",
)
