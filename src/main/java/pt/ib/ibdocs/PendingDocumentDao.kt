package pt.ib.ibdocs

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/**
 * Access to the pending_documents table; PendingDocumentDao_Impl holds the queries.
 */
@Dao
interface PendingDocumentDao {
    suspend fun insert(item: PendingDocument)
    suspend fun existsAtcud(atcud: String): Boolean
    suspend fun count(userCode: String): Int
    /**
     * The observe methods return Room Flows, which emit again whenever the table changes. The
     * suspend methods read once.
     */
    fun observeCount(userCode: String): Flow<Int>
    fun observeSyncCandidateCount(userCode: String): Flow<Int>
    /**
     * Apart from find and the id-based updates, reads are scoped to one userCode.
     */
    suspend fun hasForOtherUser(userCode: String): Boolean
    suspend fun list(userCode: String): List<PendingDocument>
    fun observeList(userCode: String): Flow<List<PendingDocument>>
    suspend fun find(id: String): PendingDocument?
    suspend fun listSyncCandidates(userCode: String): List<PendingDocument>
    suspend fun delete(id: String)
    suspend fun markState(id: String, state: String, error: String, attemptIncrement: Int, updatedAt: Long)
    suspend fun markRemote(id: String, stamp: String, state: String, error: String, updatedAt: Long)
    /**
     * The path may be null, which clears the stored photo.
     */
    suspend fun updatePhoto(id: String, path: String?, updatedAt: Long)
    suspend fun updateDocument(
        id: String,
        expenseStamp: String,
        expenseName: String,
        atcud: String,
        documentDate: String,
        supplierNif: String,
        total: String,
        entityName: String,
        observations: String,
        updatedAt: Long,
    )
}
