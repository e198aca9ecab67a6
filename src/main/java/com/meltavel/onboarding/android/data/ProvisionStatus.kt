/*
 * Immutable snapshot of Wi-Fi, portal and MQTT state, SSIDs and IP; every field has a default.
 */
package com.meltavel.onboarding.android.data

data class ProvisionStatus(
    val wifiConnected: Boolean = false,
    val portalActive: Boolean = false,
    val mqttConnected: Boolean = false,
    val configuredSsid: String = "",
    val connectedSsid: String = "",
    val ip: String = ""
)
