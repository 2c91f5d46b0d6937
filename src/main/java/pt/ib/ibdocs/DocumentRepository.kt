/*
 * Acts as one app-wide entry point over a local store of pending documents and a web service
 * client, and re-reads the app configuration on every call. Pending documents are written, edited
 * and deleted locally, and SyncEngine later pushes them using the same store, configuration and
 * session. History, report, remote edit, delete and photo calls go straight to the server with the
 * session token and usually the user code. When a pending record drops or replaces its photo, the
 * old file on disk is deleted as well.
 */
package pt.ib.ibdocs

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * The constructor is private, so instances come only from get(), and the context it holds is
 * always the application context.
 */
class DocumentRepository private constructor(
    private val appContext: Context
) {
    /**
     * This one store instance is shared by the observers, the pending edits and both sync calls.
     */
    val store = LocalPendingStore(appContext)

    /**
     * The config is loaded again on each call, so a changed setting applies to the next request.
     */
    fun config() = AppConfigStore.load(appContext)

    fun observePendingCount(userCode: String): Flow<Int> = store.observeCount(userCode)
    fun observeSyncCandidateCount(userCode: String): Flow<Int> = store.observeSyncCandidateCount(userCode)
    fun observePending(userCode: String): Flow<List<PendingDocument>> = store.observeList(userCode)

    suspend fun isWebServiceReachable(): Boolean = WebServiceClient.health(config())

    suspend fun expenseTypes(session: UserSession): ExpenseTypesResult {
        return WebServiceClient.expenseTypes(config(), session.token)
    }

    suspend fun history(
        session: UserSession,
        from: String,
        to: String,
        treatment: String,
        payment: String?,
        page: Int,
        pageSize: Int = 40
    ) = WebServiceClient.history(config(), session.token, from, to, session.userCode, treatment, payment, page, pageSize)

    suspend fun report(session: UserSession, from: String, to: String) =
        WebServiceClient.report(config(), session.token, from, to, session.userCode)

    suspend fun addPending(
        req: SaveDocumentRequest,
        expenseName: String?,
        photoPath: String?
    ): String = store.add(req, expenseName, photoPath)

    suspend fun pendingExistsAtcud(atcud: String): Boolean = store.existsAtcud(atcud)

    suspend fun syncAll(session: UserSession): SyncSummary =
        SyncEngine.syncAll(store, config(), session)

    suspend fun syncOne(session: UserSession, id: String): SyncItemResult =
        SyncEngine.syncOne(store, config(), session, id)

    suspend fun updatePending(
        item: PendingDocument,
        expense: ExpenseType,
        atcud: String?,
        documentDate: String,
        supplierNif: String?,
        total: String,
        entityName: String?,
        observations: String?,
        photoPath: String?
    ) {
        // Documents already on the server only get their photo refreshed
        if (item.remoteStamp.isBlank()) {
            store.update(
                id = item.id,
                expenseStamp = expense.stamp,
                expenseName = expense.description,
                atcud = atcud,
                documentDate = documentDate,
                supplierNif = supplierNif,
                total = total,
                entityName = entityName,
                observations = observations
            )
        }

        // The photo is rewritten when its path changed, when the last upload ended in PHOTO_ERROR,
        // or whenever the record already has a remote stamp, even if the path is the same.
        if (photoPath != item.photoPath || item.state == "PHOTO_ERROR" || item.remoteStamp.isNotBlank()) {
            // The old file is deleted only if it is non-blank and differs from the new path, so
            // keeping the same photo leaves it on disk. Delete errors are ignored.
            item.photoPath?.takeIf { it.isNotBlank() && it != photoPath }?.let {
                runCatching { File(it).delete() }
            }
            store.updatePhoto(item.id, photoPath)
        }
    }

    suspend fun deletePending(item: PendingDocument) {
        // A failed file delete is swallowed, so the record is still removed afterwards.
        item.photoPath?.let { path -> runCatching { File(path).delete() } }
        store.delete(item.id)
    }

    suspend fun deleteRemote(session: UserSession, item: HistoryItem): SaveDocumentResult {
        return WebServiceClient.deleteDocument(config(), session.token, item.stamp, session.userCode)
    }

    suspend fun updateRemote(
        session: UserSession,
        item: HistoryItem,
        expenseStamp: String?,
        entity: String?,
        observations: String?,
        date: String?,
        nif: String?,
        total: String?,
        atcud: String?
    ): SaveDocumentResult {
        return WebServiceClient.updateDocument(
            config(),
            session.token,
            item,
            session.userCode,
            expenseStamp,
            entity,
            observations,
            date,
            nif,
            total,
            atcud
        )
    }

    suspend fun uploadRemotePhoto(session: UserSession, item: HistoryItem, file: File): SaveDocumentResult {
        return WebServiceClient.uploadDocumentPhoto(config(), session.token, item.stamp, file)
    }

    suspend fun downloadRemotePhoto(session: UserSession, item: HistoryItem): DocumentPhotoResult {
        // Any character other than a letter, digit, underscore or hyphen becomes an underscore, so
        // "A/B 1" becomes "A_B_1" and the stamp is usable in a file name.
        val safeStamp = item.stamp.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val dir = File(appContext.cacheDir, "document_previews").apply { mkdirs() }
        // The millisecond suffix gives each download its own file, so an earlier preview is not
        // overwritten.
        val target = File(dir, "${safeStamp}_${System.currentTimeMillis()}.jpg")
        return WebServiceClient.downloadDocumentPhoto(config(), session.token, item.stamp, target)
    }

    companion object {
        @Volatile private var instance: DocumentRepository? = null
        fun get(context: Context): DocumentRepository = instance ?: synchronized(this) {
            instance ?: DocumentRepository(context.applicationContext).also { instance = it }
        }
    }
}
