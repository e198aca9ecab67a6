/*
 * Derives what the app shows from AppUiState. Onboarding session values take priority over the
 * stored bridge identity. The setup phase decides which web bridge is active, whether setup stays
 * visible, and whether startup is still resolving. buildUrl formats an http URL for a host and
 * port.
 */
package com.meltavel.onboarding.android.data

import java.net.URI
import java.net.URL

/**
 * With no onboarding session, the phase reads as ONBOARDING.
 */
val AppUiState.setupPhase: SetupPhase
  get() = onboardingSession?.phase ?: SetupPhase.ONBOARDING

val AppUiState.localWebBridge: DiscoveredBridge?
  get() = discovery.bridge

/**
 * Blank session values fall through to the identity, and with neither the result is empty rather
 * than null.
 */
fun AppUiState.currentSessionBridgeId(): String =
  onboardingSession?.bridgeId?.takeIf { it.isNotBlank() }
    ?: bridgeIdentity?.bridgeId
    ?: ""

fun AppUiState.currentSessionDeviceUuid(): String =
  onboardingSession?.deviceUuid?.takeIf { it.isNotBlank() }
    ?: bridgeIdentity?.deviceUuid
    ?: ""

/**
 * Unlike the two getters above, this one can return null.
 */
fun AppUiState.currentSessionRemoteUrl(): String? =
  onboardingSession?.remoteUrl?.takeIf { it.isNotBlank() }
    ?: bridgeIdentity?.remoteUrl

fun AppUiState.savedOnlineWebBridge(): DiscoveredBridge? {
  // Without a remote URL there is no saved online bridge.
  val remoteUrl = currentSessionRemoteUrl() ?: return null
  val bridgeId = currentSessionBridgeId()
  // Without a bridge id, fall back to the remote host (or the raw URL if it can't be parsed).
  val displayName =
    if (bridgeId.isNotBlank()) {
      bridgeId
    } else {
      runCatching { URL(remoteUrl).host }.getOrNull() ?: remoteUrl
    }
  // The id falls back to the remote URL when no bridge id is known.
  return DiscoveredBridge(
    id = bridgeId.ifBlank { remoteUrl },
    name = displayName,
    model = displayName,
    url = remoteUrl
  )
}

fun AppUiState.activeWebBridge(): DiscoveredBridge? =
  when (setupPhase) {
    // Online mode uses the locally discovered bridge only when no saved remote one exists.
    SetupPhase.READY_ONLINE -> savedOnlineWebBridge() ?: localWebBridge
    // Automatic mode prefers the local bridge and returns null until discovery has resolved its
    // initial state, then falls back to the saved remote bridge.
    SetupPhase.READY_AUTOMATIC ->
      localWebBridge ?: if (discovery.hasResolvedInitialState) savedOnlineWebBridge() else null
    SetupPhase.ONBOARDING,
    SetupPhase.WAITING_FOR_LOCAL,
    SetupPhase.RETRY_REQUIRED -> null
  }

/**
 * Any BLE activity counts as setup in progress, even in a ready phase.
 */
val AppUiState.isSetupInProgress: Boolean get() =
  ble.scanActive ||
    ble.ready ||
    ble.selectedDeviceId != null ||
    ble.configureInFlightDeviceId != null

val AppUiState.isWaitingForLocalRecovery: Boolean get() =
  setupPhase == SetupPhase.WAITING_FOR_LOCAL

fun AppUiState.isSetupVisible(): Boolean =
  when (setupPhase) {
    SetupPhase.READY_ONLINE,
    SetupPhase.READY_AUTOMATIC -> false

    SetupPhase.ONBOARDING,
    SetupPhase.WAITING_FOR_LOCAL,
    SetupPhase.RETRY_REQUIRED -> true
  }

/**
 * The web view appears only when no setup sheet, setup phase or BLE activity claims the screen.
 */
val AppUiState.shouldShowBridgeWebExperience: Boolean
  get() = !showSetupSheet && !isSetupVisible() && !isSetupInProgress

/**
 * True for the same window in which activeWebBridge returns null during automatic mode.
 */
fun AppUiState.isResolvingStartupDestination(): Boolean =
  setupPhase == SetupPhase.READY_AUTOMATIC &&
    localWebBridge == null &&
    !discovery.hasResolvedInitialState

fun buildUrl(host: String, port: Int, path: String): String {
  // IPv6 literals are passed to URI without brackets; URI adds them itself.
  val safeHost = if (host.contains(":") && !host.startsWith("[")) "[$host]" else host
  val uri = URI("http", null, safeHost.removePrefix("[").removeSuffix("]"), if (port > 0) port else 80, if (path.startsWith("/")) path else "/$path", null, null)
  return uri.toString()
}
