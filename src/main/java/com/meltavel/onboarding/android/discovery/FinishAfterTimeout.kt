package com.meltavel.onboarding.android.discovery

import kotlinx.coroutines.delay

/**
 * Ends the search with no bridge once the timeout elapses; finishWithoutBridge runs only if delay
 * is not cancelled first.
 */
private suspend fun BridgeWebDiscovery.finishAfterTimeout(timeoutMillis: Long) {
    delay(timeoutMillis)
    finishWithoutBridge()
}
