/*
 * Describes one locally queued document row stored in pending_documents, with indexes for lookups
 * by user and state, by atcud, and by user and document date. Amounts and dates are kept as text,
 * and a state string plus attempt count and last error record the row's progress.
 */
package pt.ib.ibdocs

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Index names and column order must match the indexes created and validated in
 * PendingDatabase_Impl.
 */
@Entity(
    tableName = "pending_documents",
    indices = [
        Index(value = ["user_code", "state"], name = "idx_pending_user"),
        Index(value = ["atcud"], name = "idx_pending_atcud"),
        Index(value = ["user_code", "document_date"], name = "idx_pending_user_date"),
    ],
)
/**
 * Kotlin defaults for remoteStamp and updatedAt apply only when an object is constructed; the
 * defaultValue annotations give SQL defaults for rows written without those columns.
 */
data class PendingDocument(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "user_code")
    val userCode: String,
    @ColumnInfo(name = "user_initials")
    val userInitials: String,
    @ColumnInfo(name = "entry_mode")
    val entryMode: String,
    @ColumnInfo(name = "qr_code")
    val qrCode: String,
    @ColumnInfo(name = "expense_stamp")
    val expenseTypeStamp: String,
    @ColumnInfo(name = "expense_name")
    val expenseTypeName: String,
    val atcud: String,
    @ColumnInfo(name = "document_date")
    val documentDate: String,
    @ColumnInfo(name = "supplier_nif")
    val supplierNif: String,
    val total: String,
    @ColumnInfo(name = "entity_name")
    val entityName: String,
    val observations: String,
    @ColumnInfo(name = "photo_path")
    val photoPath: String?,
    val state: String,
    @ColumnInfo(name = "last_error")
    val lastError: String,
    val attempts: Int,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "remote_stamp", defaultValue = "''")
    val remoteStamp: String = "",
    @ColumnInfo(name = "updated_at", defaultValue = "0")
    val updatedAt: Long = 0L,
)
