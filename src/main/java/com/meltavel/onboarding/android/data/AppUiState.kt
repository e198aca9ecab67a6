/*
 * Immutable snapshot of the whole onboarding screen, combining BLE, discovery, bridge identity,
 * session and sheet or password toggles.
 */
package com.meltavel.onboarding.android.data

data class AppUiState(
    val ble: BleUiState,
    val discovery: BridgeDiscoveryState,
    val bridgeIdentity: BridgeIdentity?,
    val onboardingSession: OnboardingSession?,
    val workflowMessage: String = "",
    val showPassword: Boolean = false,
    val showSetupSheet: Boolean = false,
)
