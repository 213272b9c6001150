/*
 * Sends license activation and validation requests as JSON POSTs to a fixed backend and turns each
 * reply into an ApiResult. Both public calls go through one post helper that runs on the IO
 * dispatcher and checks isConfigured before touching the network. The helper maps a parsed reply
 * body to Ok or Err, and any thrown exception to Network.
 */
package com.melterio.auto.license

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client đến backend để kích hoạt / xác thực license.
 *
 * Tất cả hàm chạy trên IO dispatcher; lỗi mạng/timeout trả Network.
 */
object LicenseApi {

    private const val BASE_URL = "https://license-server.example"

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * callTimeout caps the whole request at 12 seconds, whatever the per-phase timeouts allow.
     * With retries off, a failed connection is not retried and surfaces as Network.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Trimming whitespace and trailing slashes lets the paths, which start with a slash, be
     * appended without producing a double slash.
     */
    val baseUrl: String get() = BASE_URL.trim().trimEnd('/')

    /** True khi baseUrl hợp lệ (không trống, không phải placeholder, có http(s)). */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() &&
                !baseUrl.contains("YOUR-DOMAIN", ignoreCase = true) &&
                (baseUrl.startsWith("https://") || baseUrl.startsWith("http://"))

    data class ServerLicense(val code: String, val expiresAt: Long, val lifetime: Boolean)

    sealed class ApiResult {
        data class Ok(val license: ServerLicense) : ApiResult()
        data class Err(val code: String) : ApiResult()
        data object Network : ApiResult() // không kết nối được
    }

    suspend fun activate(code: String, deviceId: String): ApiResult =
        post("/api/v1/activate", code, deviceId)

    suspend fun validate(code: String, deviceId: String): ApiResult =
        post("/api/v1/validate", code, deviceId)

    private suspend fun post(path: String, code: String, deviceId: String): ApiResult =
        withContext(Dispatchers.IO) {
            // An unusable base URL yields Err with "not_configured" and sends nothing.
            if (!isConfigured) return@withContext ApiResult.Err("not_configured")
            try {
                val body = JSONObject()
                    .put("code", code)
                    .put("deviceId", deviceId)
                    .toString()
                    .toRequestBody(jsonMedia)
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .post(body)
                    .build()
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    // Success is decided only by an "ok" field equal to true in the body, not by
                    // the HTTP status. A body that is not JSON leaves json null and falls through
                    // to Err with "invalid".
                    if (json?.optBoolean("ok") == true) {
                        ApiResult.Ok(
                            ServerLicense(
                                code = json.optString("code", code),
                                expiresAt = json.optLong("expiresAt", -1L),
                                lifetime = json.optBoolean("lifetime") || json.optLong("expiresAt", -1L) == 0L,
                            )
                        )
                    } else {
                        // Lý do lỗi từ server, mặc định "invalid"
                        ApiResult.Err(json?.optString("error").orEmpty().ifBlank { "invalid" })
                    }
                }
            } catch (e: Exception) {
                // Any exception from building or executing the call, such as a timeout or
                // connection failure, is reported as Network rather than Err.
                ApiResult.Network
            }
        }
}
