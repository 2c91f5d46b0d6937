/*
 * Keeps documents on the device until they reach the server, as a thin layer over the Room DAO for
 * pending rows. add turns a SaveDocumentRequest into a row in state "PENDING". The mark and update
 * calls then change that row's state, remote stamp, photo or fields, and every write stamps
 * updatedAt with the current clock. toRequest rebuilds a request from a row and passes the row id
 * back as clientRequestId, so a resend carries the same id.
 */
package pt.ib.ibdocs

import android.content.Context
import kotlinx.coroutines.flow.Flow
import java.util.Locale
import java.util.UUID

class LocalPendingStore(context: Context) {
    private val dao = PendingDatabase.get(context).pendingDao()
    fun observeCount(userCode: String): Flow<Int> = dao.observeCount(userCode)
    fun observeSyncCandidateCount(userCode: String): Flow<Int> = dao.observeSyncCandidateCount(userCode)
    fun observeList(userCode: String): Flow<List<PendingDocument>> = dao.observeList(userCode)

    suspend fun add(req: SaveDocumentRequest, expenseName: String?, photoPath: String? = null): String {
        // A blank clientRequestId gets a fresh random UUID. The id returned here is the row key
        // that find, delete and the mark calls use.
        val id = req.clientRequestId.ifBlank { UUID.randomUUID().toString() }
        val now = System.currentTimeMillis()
        // ATCUD is trimmed and upper-cased with Locale.ROOT so the device locale cannot alter
        // letters, so " ab-12 " is stored as "AB-12". A new row starts with zero attempts and an
        // empty error, and createdAt equals updatedAt.
        dao.insert(PendingDocument(
            id = id, userCode = req.userCode, userInitials = req.userInitials,
            entryMode = req.entryMode, qrCode = req.qrCode, expenseTypeStamp = req.expenseTypeStamp,
            expenseTypeName = expenseName.orEmpty(), atcud = req.atcud.trim().uppercase(Locale.ROOT), documentDate = req.documentDate,
            supplierNif = req.supplierNif, total = req.total, entityName = req.entityName,
            observations = req.observations, photoPath = photoPath, state = "PENDING",
            lastError = "", attempts = 0, createdAt = now, updatedAt = now
        ))
        return id
    }

    /**
     * Blank input returns false without a query. The lookup trims but does not upper-case, so it
     * matches a stored value only when the caller passes the upper-case form.
     */
    suspend fun existsAtcud(atcud: String): Boolean = atcud.isNotBlank() && dao.existsAtcud(atcud.trim())
    suspend fun count(userCode: String): Int = dao.count(userCode)
    suspend fun hasForOtherUser(userCode: String): Boolean = dao.hasForOtherUser(userCode)
    suspend fun list(userCode: String): List<PendingDocument> = dao.list(userCode)
    suspend fun listSyncCandidates(userCode: String): List<PendingDocument> = dao.listSyncCandidates(userCode)

    suspend fun find(id: String): PendingDocument? = dao.find(id)

    suspend fun delete(id: String) { dao.delete(id) }

    /**
     * The DAO gets 1 or 0 as the attempt step, so incrementAttempt = false changes the state
     * without counting a try.
     */
    suspend fun markState(id: String, state: String, error: String = "", incrementAttempt: Boolean = true) {
        dao.markState(id, state, error, if (incrementAttempt) 1 else 0, System.currentTimeMillis())
    }

    /**
     * Records the server stamp, and by default moves the row to "PHOTO_RETRY".
     */
    suspend fun markRemote(id: String, stamp: String, state: String = "PHOTO_RETRY", error: String = "") {
        dao.markRemote(id, stamp, state, error, System.currentTimeMillis())
    }

    suspend fun updatePhoto(id: String, path: String?) {
        dao.updatePhoto(id, path, System.currentTimeMillis())
    }

    suspend fun update(
        id: String, expenseStamp: String, expenseName: String, atcud: String?, documentDate: String,
        supplierNif: String?, total: String, entityName: String?, observations: String?,
    ) {
        // Null optional fields become empty strings, and the ATCUD is normalised the same way as
        // in add.
        dao.updateDocument(
            id, expenseStamp, expenseName, atcud.orEmpty().trim().uppercase(Locale.ROOT), documentDate,
            supplierNif.orEmpty(), total, entityName.orEmpty(), observations.orEmpty(), System.currentTimeMillis()
        )
    }

    /**
     * Copies only the request fields. photoPath, state, attempts and expenseTypeName stay in the
     * row.
     */
    fun toRequest(p: PendingDocument): SaveDocumentRequest = SaveDocumentRequest(
        userCode = p.userCode, userInitials = p.userInitials, entryMode = p.entryMode, qrCode = p.qrCode,
        expenseTypeStamp = p.expenseTypeStamp, atcud = p.atcud, documentDate = p.documentDate,
        supplierNif = p.supplierNif, total = p.total, entityName = p.entityName,
        observations = p.observations, clientRequestId = p.id
    )
}
