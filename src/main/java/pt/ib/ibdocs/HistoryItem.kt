/*
 * Immutable record of one history entry: document, supplier and amount fields as strings, plus
 * flags for photo, payment and hub state.
 */
package pt.ib.ibdocs

/**
 * Callers may omit the trailing fields, which default to unlinked, unarchived, photo version 1 and
 * photo change allowed.
 */
data class HistoryItem(
    val stamp: String,
    val documentDate: String,
    val supplierNif: String,
    val supplierName: String,
    val atcud: String,
    val total: String,
    val expenseType: String,
    val expenseTypeStamp: String,
    val userInitials: String,
    val hasPhoto: Boolean,
    val treatment: String,
    val paid: Boolean,
    val rejectionReason: String,
    val entryMode: String,
    val entityName: String,
    val observations: String,
    val hubLinked: Boolean = false,
    val hubArchived: Boolean = false,
    val hubSyncStatus: String = "",
    val photoVersion: Int = 1,
    val photoChangeAllowed: Boolean = true,
    val photoChangeReason: String = ""
)
