package com.meltavel.onboarding.android.discovery

import com.meltavel.onboarding.android.discovery.BridgeWebDiscovery.BridgeVerificationResult

import kotlinx.coroutines.delay

/**
 * Probes fallbackBridge() about every two seconds until a bridge is found, the search stops, or
 * the deadline passes.
 */
private suspend fun BridgeWebDiscovery.runFallbackProbe(timeoutMillis: Long, expectedBridgeId: String?) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    // Waits 600 ms before the first probe.
    delay(600L)
    while (state.value.bridge == null && state.value.isSearching && System.currentTimeMillis() < deadline) {
        when (val result = verifyBridge(fallbackBridge(), expectedBridgeId)) {
            is BridgeVerificationResult.Verified -> {
                // State is checked again because another path may have finished the search while
                // verifyBridge ran.
                if (state.value.bridge == null && state.value.isSearching) {
                    finishWithBridge(result.bridge)
                }
                return
            }
            BridgeVerificationResult.NoMatch,
            BridgeVerificationResult.Retryable -> delay(2000L)
        }
    }
}
