/*
 * Holds the Bluetooth side of the screen state: scanned devices, log lines, radio and scan status,
 * SSID and password inputs, provisioning progress, and which device is selected, configuring or
 * handed over.
 */
package com.meltavel.onboarding.android.data

data class BleUiState(
    val devices: List<DeviceRow>,
    val logs: List<String>,
    val bluetoothStatus: String,
    val bluetoothEnabled: Boolean,
    val scanActive: Boolean,
    val connectionStatus: String,
    val bannerMessage: String,
    val ssidInput: String,
    val passwordInput: String,
    val status: ProvisionStatus,
    val bridgeConfigured: Boolean,
    val bridgeHandoverMessage: String,
    val handoverDeviceId: String?,
    val configureInFlightDeviceId: String?,
    val selectedDeviceId: String?,
    val ready: Boolean,
    val observedBridgeIdentity: BridgeIdentity?,
)
