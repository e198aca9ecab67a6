/*
 * Talks JSON over HTTP to a bridge's local web API and to a fixed list of registry endpoints,
 * running each blocking call on the IO dispatcher. The identifiers and claim code read by
 * fetchLocalBridgeInfo match the inputs of requestProvisioningBundle. The companion JSON object
 * that a successful bundle carries is the same type that uploadProvisioningPayload posts back to
 * the bridge. Local base URLs pass through normalizeBaseUrl before paths are appended, and each
 * request is built by openJsonConnection and disconnected in a finally block. Errors caught inside
 * the try blocks become null, false or typed failure results.
 */
package com.meltavel.onboarding.android.provisioning

import com.meltavel.onboarding.android.data.BridgeIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AutomaticMqttProvisioningClient {
    /**
     * Returns null for an unusable URL, a non-2xx status or a body that fails to parse as JSON. A
     * field the normalizers reject, or one that is absent, becomes an empty string, and
     * farm_mtls_ready defaults to false.
     */
    suspend fun fetchLocalBridgeInfo(baseUrl: String): LocalBridgeProvisioningInfo? =
        withContext(Dispatchers.IO) {
            val normalizedBaseUrl = normalizeBaseUrl(baseUrl) ?: return@withContext null
            val connection = openJsonConnection("$normalizedBaseUrl/api/info", "GET")
            try {
                if (connection.responseCode !in 200..299) {
                    return@withContext null
                }
                // The input stream is read only after a 2xx status, so error bodies are never
                // parsed here.
                val responseBody = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val payload = JSONObject(responseBody)
                LocalBridgeProvisioningInfo(
                    baseUrl = normalizedBaseUrl,
                    deviceUuid = BridgeIdentity.normalizedDeviceUuid(payload.optString("device_id")).orEmpty(),
                    bridgeId = BridgeIdentity.normalizedBridgeId(payload.optString("bridge_id")).orEmpty(),
                    remoteUrl = payload.optString("remote_url").trim(),
                    claimCode = BridgeIdentity.normalizedClaimCode(payload.optString("claim_code")).orEmpty(),
                    farmMtlsReady = payload.optBoolean("farm_mtls_ready", false),
                    mqttMode = payload.optString("mqtt_mode").trim()
                )
            } catch (_: Exception) {
                null
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Turning off redirects makes a 3xx answer count as success: a 302 from the bridge returns
     * true rather than being followed.
     */
    suspend fun requestClaimRefresh(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl) ?: return@withContext false
        val connection = openJsonConnection("$normalizedBaseUrl/generate_online_token", "POST")
        try {
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            // Writing zero bytes with doOutput set sends the POST with an empty body.
            connection.outputStream.use { it.write(ByteArray(0)) }
            connection.responseCode in 200 until 400
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Tries the registry URLs in list order. A 2xx JSON answer or any parseable JSON error ends
     * the search at once. A thrown exception, or a non-JSON body with a non-success status, moves
     * on to the next URL.
     */
    suspend fun requestProvisioningBundle(
        bridgeId: String,
        deviceUuid: String,
        claimCode: String
    ): ProvisionBundleResult = withContext(Dispatchers.IO) {
        val requestBody = JSONObject()
            .put("bridgeId", bridgeId)
            .put("deviceUuid", deviceUuid)
            .put("claimCode", claimCode)
        // Every loop pass either returns or overwrites this value, so this default is returned
        // only when the URL list is empty.
        var lastFailure: ProvisionBundleResult = ProvisionBundleResult.RetryableFailure(
            errorCode = "request_failed",
            errorMessage = "The provisioning bundle request failed."
        )

        for (registryBaseUrl in REGISTRY_API_BASE_URLS) {
            val connection = openJsonConnection("$registryBaseUrl/v1/mqtt/provision-bundle", "POST")
            try {
                connection.doOutput = true
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(requestBody.toString())
                }

                val responseCode = connection.responseCode
                val responseBody = readResponseBody(connection)
                // An empty or non-JSON body gives null here, which for a 2xx status falls through
                // to the error branch with the default code request_failed.
                val responsePayload = runCatching { JSONObject(responseBody) }.getOrNull()
                if (responseCode in 200..299 && responsePayload != null) {
                    val companionProvisioning = responsePayload.optJSONObject("companionProvisioning")
                        ?: return@withContext ProvisionBundleResult.Failure(
                            errorCode = "missing_companion_payload",
                            errorMessage = "The server response did not include a companion provisioning payload."
                        )
                    // True if either the certificate or the psk object reports reuse; missing
                    // objects count as false.
                    val reusedExisting =
                        responsePayload.optJSONObject("certificate")?.optBoolean("reusedExisting", false) == true ||
                            responsePayload.optJSONObject("psk")?.optBoolean("reusedExisting", false) == true
                    return@withContext ProvisionBundleResult.Success(
                        companionProvisioningPayload = companionProvisioning,
                        reusedExistingCertificate = reusedExisting
                    )
                }

                val errorCode = responsePayload?.optString("error").orEmpty().ifBlank { "request_failed" }
                val errorMessage = responsePayload?.optString("message").orEmpty()
                    .ifBlank { "The provisioning bundle request failed." }
                // Only these two codes are retryable. For example, an error of claim_not_ready
                // gives RetryableFailure, while any other code, including the default
                // request_failed, gives Failure.
                lastFailure = if (errorCode == "claim_not_ready" || errorCode == "mqtt_provision_bundle_failed") {
                    ProvisionBundleResult.RetryableFailure(errorCode = errorCode, errorMessage = errorMessage)
                } else {
                    ProvisionBundleResult.Failure(errorCode = errorCode, errorMessage = errorMessage)
                }
                // A parseable error response is final; otherwise the next registry URL is tried.
                if (responsePayload != null) {
                    return@withContext lastFailure
                }
            } catch (exception: Exception) {
                // Connection, write and read errors are marked retryable, and the loop continues
                // with the next registry URL.
                lastFailure = ProvisionBundleResult.RetryableFailure(
                    errorCode = "network_error",
                    errorMessage = exception.message ?: "The provisioning bundle request could not be completed."
                )
            } finally {
                connection.disconnect()
            }
        }

        lastFailure
    }

    /**
     * Success needs a 2xx status, a JSON body and ok set to true. A 200 with {"ok":false} and no
     * error field yields Failure with code upload_failed.
     */
    suspend fun uploadProvisioningPayload(
        baseUrl: String,
        payload: JSONObject
    ): LocalUploadResult = withContext(Dispatchers.IO) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
            ?: return@withContext LocalUploadResult.Failure(
                errorCode = "invalid_local_url",
                errorMessage = "The bridge local URL is invalid."
            )
        val connection = openJsonConnection("$normalizedBaseUrl/api/mqtt_provision", "POST")
        try {
            connection.doOutput = true
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val responseCode = connection.responseCode
            val responseBody = readResponseBody(connection)
            val responsePayload = runCatching { JSONObject(responseBody) }.getOrNull()
            if (responseCode in 200..299 && responsePayload != null && responsePayload.optBoolean("ok")) {
                LocalUploadResult.Success
            } else {
                val errorCode = responsePayload?.optString("error").orEmpty().ifBlank { "upload_failed" }
                val errorMessage = responsePayload?.optString("message").orEmpty()
                    .ifBlank { "The bridge rejected the provisioning bundle." }
                LocalUploadResult.Failure(errorCode = errorCode, errorMessage = errorMessage)
            }
        } catch (exception: Exception) {
            LocalUploadResult.Failure(
                errorCode = "network_error",
                errorMessage = exception.message ?: "The bridge provisioning upload failed."
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun normalizeBaseUrl(rawUrl: String): String? {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        return try {
            val url = URL(trimmed)
            // URL.port is -1 when the input names no port.
            val explicitPort = if (url.port >= 0 && url.port != url.defaultPort) ":${url.port}" else ""
            // IPv6 literals need brackets in a URL authority; URL.host already keeps them.
            val host = if (url.host.contains(":") && !url.host.startsWith("[")) "[${url.host}]" else url.host
            if (host.isBlank()) {
                null
            } else {
                "${url.protocol}://$host$explicitPort"
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only configures the connection. The network is first touched when a caller opens the output
     * stream or reads responseCode, which is why callers set doOutput and redirect handling first.
     */
    private fun openJsonConnection(url: String, method: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The 12-second limit applies separately to connecting and to each read.
            connectTimeout = REQUEST_TIMEOUT_MS.toInt()
            readTimeout = REQUEST_TIMEOUT_MS.toInt()
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
        }
    }

    private fun readResponseBody(connection: HttpURLConnection): String {
        // errorStream is non-null only after an error status, so error bodies stay readable. With
        // a 2xx status it is null and the normal input stream is read instead.
        val stream = connection.errorStream ?: connection.inputStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    companion object {
        private const val REQUEST_TIMEOUT_MS = 12_000L

        /**
         * Order matters: the first entry is always tried first, and the second is reached only
         * after a network error or a non-JSON failure.
         */
        private val REGISTRY_API_BASE_URLS: List<String> = listOf(
            "https://mqtt.registry.example/registry-api",
            "https://app.registry.example/registry-api"
        )
    }
}
