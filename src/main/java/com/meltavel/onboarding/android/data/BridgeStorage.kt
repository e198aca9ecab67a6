/*
 * Persists the bridge identity and the onboarding session as JSON strings under two keys in one
 * private SharedPreferences file. Each load returns null when its key is absent or when parsing
 * throws, so corrupt data reads as nothing saved. Passing null to a record or save method removes
 * the key.
 */
package com.meltavel.onboarding.android.data

import android.content.Context
import org.json.JSONObject

class BridgeStorage(context: Context) {
    private val preferences = context.getSharedPreferences("farm_mesh_android", Context.MODE_PRIVATE)

    /**
     * bridgeId and remoteUrl are required, and a missing one makes getString throw, which yields
     * null. Stored values are not re-run through BridgeIdentity.normalized.
     */
    fun loadIdentity(): BridgeIdentity? {
        val text = preferences.getString(KEY_IDENTITY, null) ?: return null
        return runCatching {
            val json = JSONObject(text)
            BridgeIdentity(
                deviceUuid = json.optString("deviceUuid", ""),
                bridgeId = json.getString("bridgeId"),
                remoteUrl = json.getString("remoteUrl"),
                claimCode = json.optString("claimCode", ""),
                farmMtlsReady = json.optBoolean("farmMtlsReady", false),
            )
        }.getOrNull()
    }

    fun recordIdentity(identity: BridgeIdentity?) {
        val editor = preferences.edit()
        if (identity == null) {
            editor.remove(KEY_IDENTITY)
        } else {
            editor.putString(
                KEY_IDENTITY,
                JSONObject()
                    .put("deviceUuid", identity.deviceUuid)
                    .put("bridgeId", identity.bridgeId)
                    .put("remoteUrl", identity.remoteUrl)
                    .put("claimCode", identity.claimCode)
                    .put("farmMtlsReady", identity.farmMtlsReady)
                    .toString(),
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    fun loadSession(): OnboardingSession? {
        val text = preferences.getString(KEY_SESSION, null) ?: return null
        return runCatching {
            val json = JSONObject(text)
            OnboardingSession(
                deviceUuid = json.optString("deviceUuid", ""),
                bridgeId = json.optString("bridgeId", ""),
                remoteUrl = json.optString("remoteUrl", ""),
                phase = SetupPhase.valueOf(json.optString("phase", "ONBOARDING")),
                expiresAtMillis = if (json.has("expiresAtMillis")) json.optLong("expiresAtMillis") else null,
            )
        }.getOrNull()
    }

    fun saveSession(session: OnboardingSession?) {
        val editor = preferences.edit()
        if (session == null) {
            editor.remove(KEY_SESSION)
        } else {
            val json = JSONObject()
                .put("deviceUuid", session.deviceUuid)
                .put("bridgeId", session.bridgeId)
                .put("remoteUrl", session.remoteUrl)
                .put("phase", session.phase.name)
            // A null expiry leaves the key out, so the has() check in loadSession reads it back as
            // null.
            session.expiresAtMillis?.let { json.put("expiresAtMillis", it) }
            editor.putString(KEY_SESSION, json.toString())
        }
        editor.apply()
    }

    companion object {
        private const val KEY_IDENTITY = "MeltaVelBridgeIdentity"
        private const val KEY_SESSION = "MeltaVelOnboardingSession"
    }
}
