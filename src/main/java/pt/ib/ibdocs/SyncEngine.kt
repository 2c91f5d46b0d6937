/*
 * Pushes locally stored pending documents to the server in two phases: first it saves the document
 * to obtain a remote stamp, then it uploads the document's photo against that stamp. syncAll walks
 * the user's sync candidates and tallies the outcomes, stopping at the first expired session,
 * while syncOne runs the same path for a single id. The store keeps progress between runs through
 * state strings and the saved stamp, so a document whose save succeeded resumes at the photo
 * upload.
 */
package pt.ib.ibdocs

import java.io.File

object SyncEngine {
    suspend fun syncAll(store: LocalPendingStore, config: AppConfig, session: UserSession): SyncSummary {
        // When offline or without a token, nothing is attempted and the summary reports one
        // failure.
        if (session.offline || session.token.isBlank()) return SyncSummary(failed = 1)
        var synced = 0
        var resolved = 0
        var failed = 0
        var blocked = 0
        val pending = store.listSyncCandidates(session.userCode)
        for (item in pending) {
            val result = syncPending(store, config, session, item)
            when {
                // An auth failure stops the loop, because later items would fail the same way, and
                // the items not yet reached keep their state.
                result.sessionExpired -> return SyncSummary(synced, resolved, failed + 1, blocked, true)
                result.resolvedDuplicate -> resolved += 1
                result.success -> synced += 1
                // Counted twice, so two items needing action give blocked=2 and failed=2.
                result.requiresAction -> {
                    blocked += 1
                    failed += 1
                }
                else -> failed += 1
            }
        }
        return SyncSummary(synced, resolved, failed, blocked)
    }

    suspend fun syncOne(store: LocalPendingStore, config: AppConfig, session: UserSession, id: String): SyncItemResult {
        // An id no longer in the store counts as success, because it is not pending anymore.
        val item = store.find(id) ?: return SyncItemResult(true, message = "O documento já não está pendente.")
        return syncPending(store, config, session, item)
    }

    private suspend fun syncPending(store: LocalPendingStore, config: AppConfig, session: UserSession, pending: PendingDocument): SyncItemResult {
        if (session.token.isBlank()) {
            store.markState(pending.id, "BLOCKED_AUTH", "É necessário efetuar login online.", false)
            return SyncItemResult(success = false, sessionExpired = true, message = "É necessário efetuar login online.")
        }
        var remoteStamp = pending.remoteStamp.trim()
        // A blank stamp means the server has not yet accepted the document.
        if (remoteStamp.isBlank()) {
            val response = WebServiceClient.saveDocument(config, session.token, store.toRequest(pending))
            if (!response.success) {
                // The server already holds this document, so the local photo is dropped without
                // being uploaded.
                if (response.duplicate) {
                    pending.photoPath?.let { runCatching { File(it).delete() } }
                    store.delete(pending.id)
                    return SyncItemResult(success = true, resolvedDuplicate = true, message = "O ATCUD já existia no servidor; o pendente local foi resolvido.")
                }
                val state = when (response.failureKind) {
                    FailureKind.AUTH -> "BLOCKED_AUTH"
                    FailureKind.USER_ACTION -> "NEEDS_USER_ACTION"
                    else -> "RETRY"
                }
                store.markState(pending.id, state, response.message)
                return SyncItemResult(success = false, requiresAction = state == "NEEDS_USER_ACTION", sessionExpired = response.failureKind == FailureKind.AUTH, message = response.message)
            }
            remoteStamp = response.stamp.orEmpty()
            if (remoteStamp.isBlank()) {
                store.markState(pending.id, "RETRY", "O servidor não devolveu o identificador do documento.")
                return SyncItemResult(success = false, message = "O servidor não devolveu o identificador do documento.")
            }
            // The stamp is stored with PHOTO_RETRY before the upload, so an interrupted upload
            // resumes here without saving the document a second time.
            store.markRemote(pending.id, remoteStamp, "PHOTO_RETRY")
        }

        // The record is read again to get its current photo path. If it has gone, the document is
        // treated as synced.
        val updated = store.find(pending.id) ?: return SyncItemResult(true, message = "Documento sincronizado.")
        val photo = updated.photoPath?.let(::File)
        if (photo == null || !photo.exists()) {
            store.delete(updated.id)
            return SyncItemResult(true, message = "Documento sincronizado.")
        }
        val upload = WebServiceClient.uploadDocumentPhoto(config, session.token, remoteStamp, photo)
        if (!upload.success) {
            val state = when (upload.failureKind) {
                FailureKind.AUTH -> "BLOCKED_AUTH"
                FailureKind.USER_ACTION -> "PHOTO_ERROR"
                else -> "PHOTO_RETRY"
            }
            // markRemote keeps the stamp so that a retry skips the save step.
            store.markRemote(updated.id, remoteStamp, state, upload.message)
            return SyncItemResult(success = false, requiresAction = state == "PHOTO_ERROR", sessionExpired = upload.failureKind == FailureKind.AUTH, message = upload.message)
        }
        // The photo and the pending record are removed only after a successful upload.
        photo.delete()
        store.delete(updated.id)
        return SyncItemResult(true, message = "Documento e fotografia sincronizados.")
    }
}
