/*
 * Turns raw onboarding input (device uuid, app URL, bridge id, claim code) into one canonical
 * identity, or null when nothing usable is present. normalized() takes an explicit bridge id
 * first, otherwise it pulls one from the path of an https app URL, and it then rebuilds the remote
 * URL from the fixed cloud template. Each field helper trims, checks a regex and returns null on
 * failure, so callers can chain them with ?: and ?.let.
 */
package com.meltavel.onboarding.android.data

import java.net.URL
import java.util.Locale
import java.util.regex.Pattern

/**
 * bridgeId and remoteUrl can be empty strings when only a device uuid was valid.
 */
data class BridgeIdentity(
    val deviceUuid: String = "",
    val bridgeId: String,
    val remoteUrl: String,
    val claimCode: String = "",
    val farmMtlsReady: Boolean = false,
) {
    companion object {
        private val bridgeIdPattern = Pattern.compile("^[A-Za-z0-9_-]+$")
        /**
         * The uuid starts with a letter or digit and is 8 to 128 characters long.
         */
        private val deviceUuidPattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$")
        private val claimCodePattern = Pattern.compile("^\\d{6}$")

        fun normalized(
            deviceUuid: String? = null,
            appUrl: String?,
            bridgeId: String?,
            claimCode: String? = null,
            farmMtlsReady: Boolean = false,
        ): BridgeIdentity? {
            val normalizedDeviceUuid = normalizedDeviceUuid(deviceUuid)
            // An explicit bridge id wins over one parsed from appUrl.
            val normalizedBridgeId = normalizedBridgeId(bridgeId)
                ?: normalizedRemoteAppUrl(appUrl)?.let { bridgeIdFromRemoteUrl(it) }

            val remoteUrl = normalizedBridgeId?.let { cloudAppUrl(it) }
                ?: normalizedRemoteAppUrl(appUrl)
            val normalizedClaimCode = normalizedClaimCode(claimCode).orEmpty()
            // A valid uuid alone is enough, and the bridge fields are then stored as empty
            // strings.
            if (normalizedDeviceUuid == null && (normalizedBridgeId == null || remoteUrl == null)) return null
            return BridgeIdentity(
                deviceUuid = normalizedDeviceUuid.orEmpty(),
                bridgeId = normalizedBridgeId.orEmpty(),
                remoteUrl = remoteUrl.orEmpty(),
                claimCode = normalizedClaimCode,
                farmMtlsReady = farmMtlsReady,
            )
        }

        fun normalizedSuggestedAppUrl(rawValue: String?): String? {
            val text = rawValue?.trim().orEmpty()
            if (text.isEmpty()) return null
            val withScheme = if (text.startsWith("http://") || text.startsWith("https://")) text else "http://$text"
            val host = runCatching { URL(withScheme).host?.lowercase(Locale.US) }.getOrNull()
            // The bridge's own setup host is never offered as an app URL.
            if (host == "bridge-hub.example") return null
            return withScheme
        }

        fun normalizedRemoteAppUrl(rawValue: String?): String? {
            val text = normalizedSuggestedAppUrl(rawValue) ?: return null
            val url = runCatching { URL(text) }.getOrNull() ?: return null
            if (!url.protocol.equals("https", ignoreCase = true)) return null
            val bridgeId = bridgeIdFromRemoteUrl(text) ?: return null
            return cloudAppUrl(bridgeId)
        }

        fun bridgeIdFromRemoteUrl(rawValue: String): String? {
            val url = runCatching { URL(rawValue) }.getOrNull() ?: return null
            // Empty segments are dropped, so "//b//X" still parses; the first segment must be "b"
            // in any case, and segments after the id are ignored.
            val parts = url.path.split("/").filter { it.isNotBlank() }
            if (parts.size < 2 || !parts[0].equals("b", ignoreCase = true)) return null
            return normalizedBridgeId(parts[1])
        }

        fun cloudAppUrl(bridgeId: String): String? {
            val normalized = normalizedBridgeId(bridgeId) ?: return null
            return "https://app.bridge-cloud.example/b/$normalized"
        }

        fun normalizedBridgeId(rawValue: String?): String? {
            val text = rawValue?.trim().orEmpty()
            if (text.isEmpty() || !bridgeIdPattern.matcher(text).matches()) return null
            // Bridge ids are uppercased and uuids lowercased, so equal ids compare equal after
            // normalizing.
            return text.uppercase(Locale.US)
        }

        fun normalizedDeviceUuid(rawValue: String?): String? {
            val text = rawValue?.trim().orEmpty()
            if (text.isEmpty() || !deviceUuidPattern.matcher(text).matches()) return null
            return text.lowercase(Locale.US)
        }

        fun normalizedClaimCode(rawValue: String?): String? {
            val text = rawValue?.trim().orEmpty()
            // Exactly six ASCII digits are required; empty or null input gives null.
            return if (claimCodePattern.matcher(text).matches()) text else null
        }
    }
}
