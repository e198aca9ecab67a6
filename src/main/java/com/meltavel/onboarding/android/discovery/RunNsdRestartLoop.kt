package com.meltavel.onboarding.android.discovery

import kotlinx.coroutines.delay

/**
 * Restarts NSD every 8 seconds while the search is still active with no bridge.
 */
private suspend fun BridgeWebDiscovery.runNsdRestartLoop(timeoutMillis: Long) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    // Only wait for another restart if it still falls before the deadline.
    while (
        state.value.bridge == null &&
        state.value.isSearching &&
        System.currentTimeMillis() + 8000L < deadline
    ) {
        delay(8000L)
        // State is checked again after the delay, since the search may have ended while waiting.
        if (state.value.bridge == null && state.value.isSearching) {
            restartNsdDiscovery()
        }
    }
}
