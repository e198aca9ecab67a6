/*
 * Holds what a local bridge reports during provisioning and turns it into a BridgeIdentity,
 * leaving baseUrl and mqttMode out.
 */
package com.meltavel.onboarding.android.provisioning

import com.meltavel.onboarding.android.data.BridgeIdentity

data class LocalBridgeProvisioningInfo(
    val baseUrl: String,
    val deviceUuid: String,
    val bridgeId: String,
    val remoteUrl: String,
    val claimCode: String,
    val farmMtlsReady: Boolean,
    val mqttMode: String,
) {
    /**
     * remoteUrl becomes appUrl, and null comes back whenever BridgeIdentity.normalized yields
     * null.
     */
    fun toBridgeIdentity(): BridgeIdentity? {
        return BridgeIdentity.normalized(
            deviceUuid = deviceUuid,
            appUrl = remoteUrl,
            bridgeId = bridgeId,
            claimCode = claimCode,
            farmMtlsReady = farmMtlsReady,
        )
    }
}
