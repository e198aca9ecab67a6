/*
 * Bridge discovery progress; the defaults describe no bridge found, no search running, nothing
 * resolved.
 */
package com.meltavel.onboarding.android.data

data class BridgeDiscoveryState(
    val bridge: DiscoveredBridge? = null,
    val isSearching: Boolean = false,
    val hasResolvedInitialState: Boolean = false,
)
