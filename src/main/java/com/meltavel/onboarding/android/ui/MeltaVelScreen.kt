/*
 * Renders the bridge onboarding app from one AppUiState and forwards user actions to the caller's
 * callbacks, keeping only web-pane bookkeeping of its own. MeltaVelScreen chooses between the
 * onboarding column and the bridge web pane. When showSetupSheet is set, it lays the same
 * onboarding column over the pane in a bottom sheet. BridgeWebPane picks the pane body from the
 * active bridge and the discovery state, and BridgeWebView wraps a WebView. Load errors come back
 * through onLoadError into the pane's error row, and its retry bumps a reload token, which gives
 * BridgeWebView a new request and so a reload.
 */
package com.meltavel.onboarding.android.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.meltavel.onboarding.android.R
import com.meltavel.onboarding.android.ble.BleProvisioningClient
import com.meltavel.onboarding.android.data.AppUiState
import com.meltavel.onboarding.android.data.SetupPhase
import com.meltavel.onboarding.android.data.activeWebBridge
import com.meltavel.onboarding.android.data.isResolvingStartupDestination
import com.meltavel.onboarding.android.data.isSetupVisible
import com.meltavel.onboarding.android.data.savedOnlineWebBridge
import com.meltavel.onboarding.android.data.setupPhase
import com.meltavel.onboarding.android.data.shouldShowBridgeWebExperience
import kotlin.jvm.internal.Ref

/**
 * The app's one screen. While setup is visible the onboarding content fills it; otherwise it shows
 * the bridge web pane. An open setup sheet holds the onboarding content instead, so it is never
 * shown twice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeltaVelScreen(
    state: AppUiState,
    hasBluetoothPermissions: Boolean,
    onRequestBluetoothPermissions: () -> Unit,
    onSsidChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onTogglePassword: () -> Unit,
    onScan: () -> Unit,
    onStopScan: () -> Unit,
    onBootstrap: () -> Unit,
    onConfigure: (String) -> Unit,
    onOpenSetup: () -> Unit,
    onCloseSetup: () -> Unit,
    onOpenBridge: () -> Unit,
    onOpenRemoteBridge: () -> Unit,
) {
    // Built once so the full-screen branch and the sheet render identical content from the same
    // arguments.
    val onboarding: @Composable () -> Unit = {
        OnboardingContent(
            state,
            hasBluetoothPermissions,
            onRequestBluetoothPermissions,
            onSsidChanged,
            onPasswordChanged,
            onTogglePassword,
            onScan,
            onStopScan,
            onBootstrap,
            onConfigure,
        )
    }
    Surface(Modifier.fillMaxSize()) {
        // Only "setup visible and sheet closed" gives the full-screen onboarding; every other
        // combination shows the web pane, with the sheet drawn above it whenever showSetupSheet is
        // true.
        if (state.isSetupVisible() && !state.showSetupSheet) {
            onboarding()
        } else {
            BridgeWebPane(state, onOpenBridge, onOpenRemoteBridge, onOpenSetup)
        }
    }
    // Placed after the Surface rather than inside it, so the sheet overlays whatever the Surface
    // chose; a swipe or scrim dismissal and the Done button both end in onCloseSetup.
    if (state.showSetupSheet) {
        ModalBottomSheet(onDismissRequest = onCloseSetup) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.setup_title),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                SetupDoneButtonLabel(onDone = onCloseSetup)
            }
            onboarding()
        }
    }
}

/**
 * Lays out the provisioning flow top to bottom: permission prompt, Bluetooth status and banner,
 * scan controls, found bridges, Wi-Fi form, then the bridge's reported status and success text. It
 * only reads state, and every edit or tap goes out through a callback.
 */
@Composable
private fun OnboardingContent(
    state: AppUiState,
    hasBluetoothPermissions: Boolean,
    onRequestBluetoothPermissions: () -> Unit,
    onSsidChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onTogglePassword: () -> Unit,
    onScan: () -> Unit,
    onStopScan: () -> Unit,
    onBootstrap: () -> Unit,
    onConfigure: (String) -> Unit,
) {
    val ble = state.ble
    // verticalScroll comes before padding, so the 16 dp padding is part of the scrolled content
    // rather than a fixed frame around it.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.header_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.header_subtitle), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.header_tagline), style = MaterialTheme.typography.bodyMedium)
        // The grant prompt appears only while permissions are missing; nothing here disables the
        // scan button in that case.
        if (!hasBluetoothPermissions) {
            Text(stringResource(R.string.permissions_bluetooth_needed), color = MaterialTheme.colorScheme.error)
            Button(onClick = onRequestBluetoothPermissions) { Text(stringResource(R.string.permissions_grant)) }
        }
        Text(ble.bluetoothStatus)
        Text(ble.bannerMessage, color = MaterialTheme.colorScheme.primary)
        // A blank workflow message is skipped so it takes no row and no 8 dp gap.
        if (state.workflowMessage.isNotBlank()) Text(state.workflowMessage)
        Text(stringResource(R.string.step_1))
        Text(stringResource(R.string.step_2))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while a scan runs, so the label reads as progress; the Stop button exists
            // only during that time.
            Button(onClick = onScan, enabled = !ble.scanActive) {
                Text(stringResource(if (ble.scanActive) R.string.action_scanning else R.string.action_scan))
            }
            if (ble.scanActive) {
                OutlinedButton(onClick = onStopScan) { Text(stringResource(R.string.action_stop)) }
            }
        }

        Text(stringResource(R.string.bridge_title), style = MaterialTheme.typography.titleMedium)
        // With an empty list only the "none found" line shows, and forEach draws nothing.
        if (ble.devices.isEmpty()) Text(stringResource(R.string.bridge_none_found))
        ble.devices.forEach { device ->
            val configuring = ble.configureInFlightDeviceId == device.id
            val signal = BleProvisioningClient.signalLabelRes(device.rssi)
            // Tests find rows by these tags, with the device id (the bridge address in tests) as
            // the suffix.
            Row(
                Modifier.fillMaxWidth().testTag("device-${device.id}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(device.name)
                    Text(
                        stringResource(R.string.device_signal, stringResource(signal), device.rssi),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    onClick = { onConfigure(device.id) },
                    enabled = !configuring,
                    modifier = Modifier.testTag("configure-${device.id}"),
                ) {
                    Text(stringResource(if (configuring) R.string.action_configuring else R.string.action_configure))
                }
            }
        }
        // Shown under the list whenever any device is being configured, whichever row it is.
        if (ble.configureInFlightDeviceId != null) Text(stringResource(R.string.bridge_configuring_selected))

        Text(stringResource(R.string.wifi_title), style = MaterialTheme.typography.titleMedium)
        // A controlled field: its text is ble.ssidInput, so a keystroke appears only after
        // onSsidChanged puts it back into state.
        OutlinedTextField(
            value = ble.ssidInput,
            onValueChange = onSsidChanged,
            modifier = Modifier.fillMaxWidth().testTag("ssid"),
            label = { Text(stringResource(R.string.wifi_ssid_label)) },
            placeholder = { Text(stringResource(R.string.wifi_ssid_placeholder)) },
            singleLine = true,
        )
        // Masked by PasswordVisualTransformation unless showPassword is set; the toggle in the
        // trailing slot flips that flag through onTogglePassword.
        OutlinedTextField(
            value = ble.passwordInput,
            onValueChange = onPasswordChanged,
            modifier = Modifier.fillMaxWidth().testTag("password"),
            label = { Text(stringResource(R.string.wifi_password_label)) },
            placeholder = { Text(stringResource(R.string.wifi_password_placeholder)) },
            trailingIcon = { PasswordToggleButtonContent(state.showPassword, onTogglePassword) },
            visualTransformation =
                if (state.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
        )
        Text(stringResource(R.string.wifi_note), style = MaterialTheme.typography.bodySmall)

        // The status block needs an open link (ready); its Refresh button calls onBootstrap, which
        // in the tests sends hello followed by status.
        if (ble.ready) {
            OutlinedButton(onClick = onBootstrap) { Text(stringResource(R.string.action_refresh_status)) }
            val status = ble.status
            // Each status line is left out when its field is blank or false, so a fresh bridge may
            // show only the Refresh button.
            if (status.connectedSsid.isNotBlank()) {
                Text(stringResource(R.string.status_connected_ssid, status.connectedSsid))
            }
            if (status.ip.isNotBlank()) Text(stringResource(R.string.status_ip_address, status.ip))
            if (status.portalActive) Text(stringResource(R.string.status_portal_active))
            if (status.configuredSsid.isNotBlank()) {
                Text(stringResource(R.string.wifi_configured_ssid, status.configuredSsid))
            }
        }
        // Shown once the bridge accepted the Wi-Fi settings, together with the handover text taken
        // from state.
        if (ble.bridgeConfigured) {
            Text(
                stringResource(R.string.status_success),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(ble.bridgeHandoverMessage)
        }
    }
}

/**
 * The bridge's own web UI with its local, online and setup actions. A load error is shown above
 * the page with a retry that reloads the bridge url.
 */
@Composable
private fun BridgeWebPane(
    state: AppUiState,
    onOpenBridge: () -> Unit,
    onOpenRemoteBridge: () -> Unit,
    onOpenSetup: () -> Unit,
) {
    // May be null when no bridge is known; the header then omits the name line and the body falls
    // to the searching or unavailable branch.
    val bridge = state.activeWebBridge()
    // Both values are remembered only while the pane is in composition, so switching to
    // full-screen onboarding and back clears the error and resets the token to 0.
    var loadError by remember { mutableStateOf<String?>(null) }
    var reloadToken by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.bridge_web_title), style = MaterialTheme.typography.titleMedium)
                if (bridge != null) {
                    Text(
                        listOf(bridge.name, bridge.model).distinct().joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            TextButton(onClick = onOpenBridge) { Text(stringResource(R.string.bridge_web_go_local)) }
            // The Online action appears only when a saved online bridge exists.
            if (state.savedOnlineWebBridge() != null) {
                TextButton(onClick = onOpenRemoteBridge) { Text(stringResource(R.string.bridge_web_go_online)) }
            }
            TextButton(onClick = onOpenSetup) { Text(stringResource(R.string.bridge_web_setup)) }
        }
        loadError?.let { error ->
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                // The token becomes part of the next WebViewLoadRequest, so a bump makes
                // BridgeWebView reload the bridge url even when the page url has not changed.
                TextButton(onClick = { reloadToken += 1 }) { Text(stringResource(R.string.bridge_web_retry)) }
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Branches are tried in order: a web view only when the state allows it and a bridge
            // exists; an empty box for a bridge that must wait; a searching note while startup or
            // discovery runs; otherwise the unavailable message.
            when {
                // In the READY_ONLINE phase the clients are told to suppress cloud navigation.
                state.shouldShowBridgeWebExperience && bridge != null -> BridgeWebView(
                    request = WebViewLoadRequest(url = bridge.url, reloadToken = reloadToken),
                    suppressCloudNavigation = state.setupPhase == SetupPhase.READY_ONLINE,
                    onLoadError = { loadError = it },
                    onOpenOnline = onOpenRemoteBridge,
                )
                // The page waits while setup is open or in progress.
                bridge != null -> Unit
                state.isResolvingStartupDestination() || state.discovery.isSearching ->
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.bridge_web_searching_title), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.bridge_web_searching_detail))
                    }
                else -> Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.bridge_web_unavailable))
                    // Unlike the error row's retry, which only reloads the page, this retry asks
                    // the caller to open the bridge again.
                    Button(onClick = onOpenBridge) { Text(stringResource(R.string.bridge_web_retry)) }
                }
            }
        }
    }
}

/**
 * Loads the request whenever it changes (a new bridge url or reload token), unless a new url is
 * the page already shown, as after an in-page move to the cloud app.
 */
@Composable
private fun BridgeWebView(
    request: WebViewLoadRequest,
    suppressCloudNavigation: Boolean,
    onLoadError: (String?) -> Unit,
    onOpenOnline: () -> Unit,
) {
    // Plain refs rather than Compose state: writes from WebView callbacks trigger no
    // recomposition, yet the values last across recompositions and are shared by each rebuilt
    // client.
    val mainFrameHadError = remember { Ref.BooleanRef() }
    val cloudAuthSettleRetryCount = remember { Ref.IntRef() }
    val mainFrameRetryCount = remember { Ref.IntRef() }
    val lastLoaded = remember { Ref.ObjectRef<WebViewLoadRequest?>() }
    // The one piece of Compose state here; update reads it, so each page-url change reruns update,
    // which rebuilds the clients but reloads nothing while the request still equals lastLoaded.
    var pageUrl by remember { mutableStateOf("") }
    AndroidView(
        modifier = Modifier.fillMaxSize().testTag("bridgeWebView"),
        factory = { context ->
            WebView(context).apply {
                // The factory runs once per WebView, so the download interface keeps the
                // onLoadError captured at creation. Multiple windows let popups reach the chrome
                // client's onCreateWindow. The name MeltaVelDownloads is what
                // DOWNLOAD_BRIDGE_SCRIPT calls.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.setSupportMultipleWindows(true)
                settings.javaScriptCanOpenWindowsAutomatically = true
                addJavascriptInterface(DownloadJsBridge(this, context, onLoadError), "MeltaVelDownloads")
            }
        },
        update = { webView ->
            webView.webViewClient = MainFrameWebViewClient(
                context = webView.context,
                suppressCloudNavigation = suppressCloudNavigation,
                onLoadError = onLoadError,
                mainFrameHadError = mainFrameHadError,
                cloudAuthSettleRetryCount = cloudAuthSettleRetryCount,
                onPageUrlChanged = { pageUrl = it },
                mainFrameRetryCount = mainFrameRetryCount,
                onOpenOnline = onOpenOnline,
                startUrl = request.url,
            )
            webView.webChromeClient = PopupWebChromeClient(webView.context, suppressCloudNavigation, onLoadError)
            val previous = lastLoaded.element
            if (previous != request) {
                // Recorded before loading, so a later update with the same request is a no-op.
                lastLoaded.element = request
                // On the first call previous is null, so null != 0 and it loads. A bumped token
                // always loads. A new url with the same token loads unless the page already shows
                // it. For example, after the page moved itself to the cloud app, pageUrl already
                // equals the new request url and no second load happens.
                if (previous?.reloadToken != request.reloadToken || request.url != pageUrl) {
                    webView.loadUrl(request.url)
                }
            }
        },
    )
}

@Composable
private fun PasswordToggleButtonContent(showPassword: Boolean, onTogglePassword: () -> Unit) {
    TextButton(onClick = onTogglePassword) {
        // The label names the action the tap performs: Hide while the password is visible, Show
        // otherwise.
        Text(stringResource(if (showPassword) R.string.action_hide else R.string.action_show))
    }
}

@Composable
private fun SetupDoneButtonLabel(onDone: () -> Unit) {
    // Label comes from resources so it follows the device language.
    TextButton(onClick = onDone) { Text(stringResource(R.string.action_done)) }
}
