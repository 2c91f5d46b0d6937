/*
 * Talks JSON over HttpURLConnection to a configured web service and turns each reply into a result
 * type for the UI. Every public call goes through call, which builds the URL, adds the device id
 * and an optional bearer token, sends a JSON or JPEG body and returns the status code and body
 * text. A 2xx reply is read into the result; any other status goes through failure, which picks a
 * FailureKind and a message. An IOException becomes a NETWORK failure through networkFailure. The
 * object holds no mutable state, so calls do not depend on each other's order.
 */
package pt.ib.ibdocs

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client of the company's web service: JSON against config.baseUrl, with the device id and,
 * where there is one, the session token. Failures are classified for the callers.
 */
object WebServiceClient {
    /**
     * Used for both the connect and the read timeout, so a stalled request can take up to 15 s for
     * each.
     */
    private const val TIMEOUT_MS = 15_000

    /**
     * json is parsed again on every access; a blank body gives an empty object, so optX lookups
     * return their defaults.
     */
    private class Response(val code: Int, val body: String) {
        val json: JSONObject get() = if (body.isBlank()) JSONObject() else JSONObject(body)
        val ok: Boolean get() = code in 200..299
        /**
         * Gives "" instead of throwing when the body is not JSON, so failure can still fall back
         * to its own text.
         */
        val message: String get() = runCatching { json.optString("message") }.getOrDefault("")
    }

    /**
     * httpCode is null only for network failures, where no status was received.
     */
    private class Failure(val kind: FailureKind, val message: String, val httpCode: Int?)

    /**
     * runCatching catches every exception, so a missing base URL, a network error and a non-2xx
     * status all give false.
     */
    suspend fun health(config: AppConfig): Boolean =
        runCatching { call(config, "GET", "/api/health").ok }.getOrDefault(false)

    suspend fun testAndAuthorize(config: AppConfig): ConnectionResult {
        if (config.baseUrl.isBlank()) return ConnectionResult(false, "Indique o endereço do WebService.")
        val body = JSONObject().put("deviceId", config.deviceId).put("deviceName", config.deviceName)
            .put("activationKey", config.activationKey)
        return try {
            // No token is sent; the server sees only the device id header and the activation key
            // in the body.
            val r = call(config, "POST", "/api/devices/activate", body = body)
            if (r.ok) {
                val j = r.json
                // A blank companyNif becomes null, and a missing registeredNow reads as false.
                ConnectionResult(true, r.message.ifBlank { "Dispositivo autorizado." }, j.optString("companyNif").ifBlank { null }, j.optBoolean("registeredNow"))
            } else {
                ConnectionResult(false, failure(r).message)
            }
        } catch (e: IOException) {
            ConnectionResult(false, networkFailure(e).message)
        }
    }

    /**
     * success tells whether the server answered: a rejected login gives success true with
     * authenticated false, while a network error gives both false.
     */
    suspend fun login(config: AppConfig, username: String, password: String): AuthResult {
        if (config.baseUrl.isBlank()) return AuthResult(false, false, "Configure o endereço do WebService.")
        val body = JSONObject().put("username", username).put("password", password).put("deviceId", config.deviceId)
        return try {
            val r = call(config, "POST", "/api/auth/login", body = body)
            if (r.ok) {
                val j = r.json
                AuthResult(
                    success = true, authenticated = true, message = r.message.ifBlank { "Sessão iniciada." },
                    userCode = j.optString("userCode"), initials = j.optString("initials"),
                    sessionToken = j.optString("token"), sessionExpiresAt = j.optLong("expiresAt"),
                    companyNif = j.optString("companyNif").ifBlank { null },
                    licenseValidUntil = j.optString("licenseValidUntil").ifBlank { null }
                )
            } else {
                AuthResult(success = true, authenticated = false, message = failure(r).message)
            }
        } catch (e: IOException) {
            AuthResult(false, false, networkFailure(e).message)
        }
    }

    suspend fun expenseTypes(config: AppConfig, token: String): ExpenseTypesResult = try {
        val r = call(config, "GET", "/api/expense-types", token)
        if (r.ok) {
            val arr = r.json.optJSONArray("items") ?: JSONArray()
            // getString throws if an item lacks stamp or description, and that exception is not
            // caught here, unlike an IOException.
            val items = (0 until arr.length()).map { arr.getJSONObject(it).let { o -> ExpenseType(o.getString("stamp"), o.getString("description")) } }
            ExpenseTypesResult(true, "", items)
        } else failure(r).let { ExpenseTypesResult(false, it.message, emptyList(), it.kind, it.httpCode) }
    } catch (e: IOException) {
        networkFailure(e).let { ExpenseTypesResult(false, it.message, emptyList(), it.kind) }
    }

    suspend fun history(
        config: AppConfig, token: String, from: String, to: String, userCode: String,
        treatment: String, payment: String?, page: Int, pageSize: Int
    ): HistoryResult = try {
        // Every key is always sent, with a null payment sent as an empty value.
        val query = mapOf(
            "from" to from, "to" to to, "userCode" to userCode, "treatment" to treatment,
            "payment" to payment.orEmpty(), "page" to page.toString(), "pageSize" to pageSize.toString()
        )
        val r = call(config, "GET", "/api/documents", token, query = query)
        if (r.ok) {
            val j = r.json
            val arr = j.optJSONArray("items") ?: JSONArray()
            // If the reply has no page, the page that was requested is echoed back.
            HistoryResult(true, "", (0 until arr.length()).map { historyItem(arr.getJSONObject(it)) }, j.optInt("page", page), j.optInt("total"), j.optBoolean("hasMore"))
        } else failure(r).let { HistoryResult(false, it.message, emptyList(), failureKind = it.kind, httpCode = it.httpCode) }
    } catch (e: IOException) {
        networkFailure(e).let { HistoryResult(false, it.message, emptyList(), failureKind = it.kind) }
    }

    suspend fun report(config: AppConfig, token: String, from: String, to: String, userCode: String): ReportResult = try {
        val r = call(config, "GET", "/api/reports", token, query = mapOf("from" to from, "to" to to, "userCode" to userCode))
        if (r.ok) {
            val j = r.json
            val arr = j.optJSONArray("byExpenseType") ?: JSONArray()
            val lines = (0 until arr.length()).map { arr.getJSONObject(it).let { o -> ReportLine(o.optString("expenseType"), o.optInt("documents"), o.optString("total")) } }
            // A missing total reads as "0.00", not as an empty string.
            ReportResult(true, "", documents = j.optInt("documents"), total = j.optString("total", "0.00"), lines = lines)
        } else failure(r).let { ReportResult(false, it.message, it.kind, it.httpCode) }
    } catch (e: IOException) {
        networkFailure(e).let { ReportResult(false, it.message, it.kind) }
    }

    suspend fun saveDocument(config: AppConfig, token: String, req: SaveDocumentRequest): SaveDocumentResult {
        val body = JSONObject().put("userCode", req.userCode).put("userInitials", req.userInitials)
            .put("entryMode", req.entryMode).put("qrCode", req.qrCode).put("expenseTypeStamp", req.expenseTypeStamp)
            .put("atcud", req.atcud).put("documentDate", req.documentDate).put("supplierNif", req.supplierNif)
            .put("total", req.total).put("entityName", req.entityName).put("observations", req.observations)
            .put("clientRequestId", req.clientRequestId)
        return saveCall(config, "POST", "/api/documents", token, body, "Documento enviado.")
    }

    /**
     * The photo file is streamed as the request body with Content-Type image/jpeg.
     */
    suspend fun uploadDocumentPhoto(config: AppConfig, token: String, stamp: String, file: File): SaveDocumentResult =
        saveCall(config, "PUT", "/api/documents/${enc(stamp)}/photo", token, file, "Fotografia enviada.")

    suspend fun updateDocument(
        config: AppConfig, token: String, item: HistoryItem, userCode: String, expenseStamp: String?,
        entity: String?, observations: String?, date: String?, nif: String?, total: String?, atcud: String?
    ): SaveDocumentResult {
        // Each null argument keeps the item's current value, so every field is sent; for example,
        // passing only total "12.50" resends the other fields unchanged.
        val body = JSONObject().put("userCode", userCode).put("expenseTypeStamp", expenseStamp ?: item.expenseTypeStamp)
            .put("entityName", entity ?: item.entityName).put("observations", observations ?: item.observations)
            .put("documentDate", date ?: item.documentDate).put("supplierNif", nif ?: item.supplierNif)
            .put("total", total ?: item.total).put("atcud", atcud ?: item.atcud)
        return saveCall(config, "PUT", "/api/documents/${enc(item.stamp)}", token, body, "Documento atualizado.")
    }

    /**
     * The query string is built into the path by hand, so the user code is encoded with enc here
     * rather than by call.
     */
    suspend fun deleteDocument(config: AppConfig, token: String, stamp: String, userCode: String): SaveDocumentResult =
        saveCall(config, "DELETE", "/api/documents/${enc(stamp)}?userCode=${enc(userCode)}", token, null, "Documento eliminado.")

    suspend fun downloadDocumentPhoto(config: AppConfig, token: String, stamp: String, target: File): DocumentPhotoResult = try {
        // With saveTo set, a 2xx body is streamed into target instead of being read as text.
        val r = call(config, "GET", "/api/documents/${enc(stamp)}/photo", token, saveTo = target)
        if (r.ok) DocumentPhotoResult(true, "", target)
        else failure(r).let { DocumentPhotoResult(false, it.message, null, it.kind, it.httpCode) }
    } catch (e: IOException) {
        // Removes whatever part of the file was written before the IOException.
        target.delete()
        networkFailure(e).let { DocumentPhotoResult(false, it.message, null, it.kind) }
    }

    private suspend fun saveCall(config: AppConfig, method: String, path: String, token: String, body: Any?, okMessage: String): SaveDocumentResult = try {
        val r = call(config, method, path, token, body = body)
        if (r.ok) {
            // A blank or missing stamp in the reply becomes null.
            SaveDocumentResult(true, r.message.ifBlank { okMessage }, r.json.optString("stamp").ifBlank { null }, httpCode = r.code)
        } else {
            val f = failure(r)
            // duplicate is true only for HTTP 409, so callers can tell a document that already
            // exists apart from other refusals.
            SaveDocumentResult(false, f.message, duplicate = f.kind == FailureKind.DUPLICATE, failureKind = f.kind, httpCode = f.httpCode)
        }
    } catch (e: IOException) {
        networkFailure(e).let { SaveDocumentResult(false, it.message, failureKind = it.kind) }
    }

    private fun historyItem(o: JSONObject) = HistoryItem(
        stamp = o.getString("stamp"), documentDate = o.optString("documentDate"), supplierNif = o.optString("supplierNif"),
        supplierName = o.optString("supplierName"), atcud = o.optString("atcud"), total = o.optString("total"),
        expenseType = o.optString("expenseType"), expenseTypeStamp = o.optString("expenseTypeStamp"),
        userInitials = o.optString("userInitials"), hasPhoto = o.optBoolean("hasPhoto"), treatment = o.optString("treatment"),
        paid = o.optBoolean("paid"), rejectionReason = o.optString("rejectionReason"), entryMode = o.optString("entryMode"),
        entityName = o.optString("entityName"), observations = o.optString("observations"),
        hubLinked = o.optBoolean("hubLinked"), hubArchived = o.optBoolean("hubArchived"), hubSyncStatus = o.optString("hubSyncStatus"),
        photoVersion = o.optInt("photoVersion", 1), photoChangeAllowed = o.optBoolean("photoChangeAllowed", true),
        photoChangeReason = o.optString("photoChangeReason")
    )

    // 409 is a duplicate; 401 and 403 an authorization failure; 5xx, 408 and 429 worth a retry; any other 4xx needs the user.
    private fun failure(r: Response): Failure {
        // Order matters only in that 409, 401 and 403 are checked before the catch-all; for
        // example, 503 gives RETRYABLE_SERVER and 404 gives USER_ACTION.
        val kind = when {
            r.code == 409 -> FailureKind.DUPLICATE
            r.code == 401 || r.code == 403 -> FailureKind.AUTH
            r.code >= 500 || r.code == 408 || r.code == 429 -> FailureKind.RETRYABLE_SERVER
            else -> FailureKind.USER_ACTION
        }
        val fallback = when (kind) {
            FailureKind.DUPLICATE -> "O documento já existe no servidor."
            FailureKind.AUTH -> "Acesso não autorizado pelo WebService."
            FailureKind.RETRYABLE_SERVER -> "O WebService não conseguiu responder (HTTP ${r.code}). Tente novamente."
            else -> "O WebService recusou o pedido (HTTP ${r.code})."
        }
        // The server's own message wins; the fallback is used only when the body has none or is
        // not JSON.
        return Failure(kind, r.message.ifBlank { fallback }, r.code)
    }

    /**
     * Falls back to the exception class name when the message is null, for example
     * SocketTimeoutException.
     */
    private fun networkFailure(e: IOException) =
        Failure(FailureKind.NETWORK, "Não foi possível contactar o WebService: ${e.message ?: e.javaClass.simpleName}", null)

    /**
     * URLEncoder writes spaces as "+", which is turned into "%20"; a literal "+" was already
     * encoded as "%2B", so the two do not clash.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private suspend fun call(
        config: AppConfig, method: String, path: String, token: String = "",
        query: Map<String, String> = emptyMap(), body: Any? = null, saveTo: File? = null
    ): Response = withContext(Dispatchers.IO) {
        if (config.baseUrl.isBlank()) throw IOException("WebService não configurado.")
        // An empty query map gives an empty string, and then no "?" is appended.
        val qs = query.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // baseUrl and path are joined as they are, with no slash added or removed.
        val url = URL(config.baseUrl + path + if (qs.isEmpty()) "" else "?$qs")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Device-Id", config.deviceId)
            // Callers without a session pass the default empty token, so no Authorization header
            // is sent.
            if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            // Any other body, including null, sends no request body.
            when (body) {
                is JSONObject -> {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                is File -> {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "image/jpeg")
                    conn.outputStream.use { out -> body.inputStream().use { it.copyTo(out) } }
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            // errorStream may be null for an error with no body, which the else branch turns into
            // an empty string.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // Only a 2xx body goes to the file; an error body is read as text so failure can use
            // its message.
            if (saveTo != null && code in 200..299) {
                saveTo.outputStream().use { out -> stream.use { it.copyTo(out) } }
                Response(code, "")
            } else {
                Response(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
            }
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            conn.disconnect()
        }
    }
}
