package com.meltavel.onboarding.android.discovery

import com.meltavel.onboarding.android.data.BridgeIdentity
import com.meltavel.onboarding.android.data.DiscoveredBridge
import com.meltavel.onboarding.android.data.buildUrl
import com.meltavel.onboarding.android.discovery.BridgeWebDiscovery.BridgeInfoResponse

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Fetches /api/info from the bridge's host and port; returns null on a non-2xx status, a network
 * or timeout failure, or a body that is not a JSON object.
 */
private fun BridgeWebDiscovery.requestBridgeInfo(
    bridge: DiscoveredBridge,
    timeoutMillis: Long
): BridgeInfoResponse? {
    val targetUrl = URL(bridge.url)
    // URL.port is -1 when the URL names no port, so the scheme's default port is used instead.
    val infoUrl = buildUrl(
        targetUrl.host,
        if (targetUrl.port > 0) targetUrl.port else targetUrl.defaultPort,
        "/api/info"
    )

    val connection = (URL(infoUrl).openConnection() as HttpURLConnection).apply {
        // Both timeouts take the same value, converted from Long to the Int these setters accept.
        connectTimeout = timeoutMillis.toInt()
        readTimeout = timeoutMillis.toInt()
        requestMethod = "GET"
        useCaches = false
    }

    return try {
        val code = connection.responseCode
        if (code !in 200..299) return null
        val payload = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(payload)
        // Missing string fields become empty strings, and device_id and claim_code fall back to
        // empty when they do not normalize.
        BridgeInfoResponse(
            json.optString("bridge_id").trim(),
            json.optString("model").trim(),
            normalizePath(json.optString("path", "/").trim()),
            BridgeIdentity.normalizedDeviceUuid(json.optString("device_id")).orEmpty(),
            json.optString("remote_url").trim(),
            BridgeIdentity.normalizedClaimCode(json.optString("claim_code")).orEmpty(),
            json.optBoolean("farm_mtls_ready", false),
            json.optString("mqtt_mode").trim()
        )
    } catch (_: Exception) {
        null
    } finally {
        // Runs on every path, including the early return for a non-2xx status.
        connection.disconnect()
    }
}
