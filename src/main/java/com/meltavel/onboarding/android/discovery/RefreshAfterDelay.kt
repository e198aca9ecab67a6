package com.meltavel.onboarding.android.discovery

import kotlinx.coroutines.delay

/**
 * Starts a fresh discovery after the delay; cancelling during the delay skips it.
 */
private suspend fun BridgeWebDiscovery.refreshAfterDelay(delayMillis: Long, timeoutMillis: Long) {
    delay(delayMillis)
    beginDiscovery(timeoutMillis)
}
