package com.meltavel.onboarding.android

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.meltavel.onboarding.android.data.BridgeStorage
import com.meltavel.onboarding.stubs.BridgeStandIn
import com.meltavel.onboarding.stubs.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Scanning, the Wi-Fi form, configuring over BLE and the bridge's status. */
@RunWith(RobolectricTestRunner::class)
class BleOnboardingTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val bridge = BridgeStandIn(app)
    /**
     * Looked up on every access; ViewModelProvider gives back the same AppViewModel while the
     * activity lives. ble likewise reads the current state each time.
     */
    private val model get() = ViewModelProvider(composeRule.activity)[AppViewModel::class.java]
    private val ble get() = model.uiState.ble
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Expected texts come from string resources, with format arguments, so assertions match
     * whatever the UI renders.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * onNodeWithText needs exactly one matching node, so a label shown twice makes the tap fail.
     */
    private fun tap(id: Int) = composeRule.onNodeWithText(text(id)).performClick()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // A 7 s settle lets startup run out before a test touches the screen.
        settle(composeRule, 7_000L)
    }

    @After
    fun tearDown() = bridge.close()

    private fun enterWifi(ssid: String, password: String) {
        // performTextReplacement replaces the whole field, so earlier input never leaks into the
        // next value.
        composeRule.onNodeWithTag("ssid").performTextReplacement(ssid)
        composeRule.onNodeWithTag("password").performTextReplacement(password)
    }

    private fun scanAndConfigure(ssid: String) {
        bridge.install()
        tap(R.string.action_scan)
        settle(composeRule, 2_000L)
        enterWifi(ssid, "secret123")
        composeRule.onNodeWithTag("configure-${bridge.address}").performClick()
        settle(composeRule, 1_000L)
    }

    @Test
    fun scanListsBridgesStrongestFirstAndStops() {
        // Installed before the stronger default bridge, so the expected list order can only come
        // from sorting by signal.
        val far = BridgeStandIn(app, address = "24:6F:28:00:00:02", name = "MeltaVel-Bridge-FAR", rssi = -75)
        try {
            far.install()
            bridge.install()
            tap(R.string.action_scan)
            // A second tap that lands before the button is disabled starts the scan again.
            composeRule.runOnUiThread { model.startScan() }
            settle(composeRule, 2_000L)
            assertEquals(listOf(bridge.name, far.name), ble.devices.map { it.name })
            composeRule.onNodeWithText(bridge.name).assertIsDisplayed()
            composeRule.onNodeWithText(text(R.string.device_signal, text(R.string.signal_strong), -58)).assertIsDisplayed()
            tap(R.string.action_stop)
            assertFalse(ble.scanActive)
            // Stopping must also leave no scan registered with the shadow LE scanner.
            assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        } finally {
            far.close()
        }
    }

    @Test
    fun scanThatFindsNothingEndsAfterTwelveSeconds() {
        shadowOf(adapter).setEnabled(true)
        tap(R.string.action_scan)
        // With nothing installed the scan is still active at 11.8 s and over at 12.2 s, which pins
        // the timeout between the two.
        settle(composeRule, 11_800L)
        assertTrue(ble.scanActive)
        settle(composeRule, 400L)
        assertFalse(ble.scanActive)
        composeRule.onNodeWithText(text(R.string.scan_no_devices)).assertIsDisplayed()
    }

    @Test
    fun wifiFormReachesTheStateAndTogglesThePassword() {
        enterWifi("FarmNet", "secret123")
        assertEquals("FarmNet", ble.ssidInput)
        assertEquals("secret123", ble.passwordInput)
        // While hidden, the masked field does not expose the typed text.
        composeRule.onNodeWithTag("password").assert(hasText("secret123").not())
        tap(R.string.action_show)
        composeRule.onNodeWithTag("password").assert(hasText("secret123"))
        tap(R.string.action_hide)
        assertFalse(model.uiState.showPassword)
    }

    @Test
    fun configureSendsTheWifiAndEndsInTheHandOver() {
        scanAndConfigure("FarmNet")
        // The sent command carries the real password while the logs hold it only as ***.
        assertEquals(listOf("hello", "status", "set_wifi"), bridge.received.map { it.getString("cmd") })
        assertEquals("secret123", bridge.received.last().getString("pass"))
        assertEquals("FarmNet", bridge.ssid)
        assertTrue(ble.bridgeConfigured)
        assertEquals(bridge.address, ble.handoverDeviceId)
        composeRule.onNodeWithText(text(R.string.success_rebooting)).assertIsDisplayed()
        assertTrue(ble.logs.any { "\"pass\":\"***\"" in it })
        assertFalse(ble.logs.any { "secret123" in it })
    }

    @Test
    fun configureTappedAgainWhileConnectingKeepsOneLink() {
        bridge.install()
        tap(R.string.action_scan)
        settle(composeRule, 2_000L)
        enterWifi("FarmNet", "secret123")
        // Two taps on Configure before the first link is up; the model is read once, since reading
        // it runs the looper.
        val model = model
        // Both calls run in one UI-thread block before any link is up; the bridge still sees a
        // single hello, status, set_wifi sequence.
        composeRule.runOnUiThread { repeat(2) { model.configureDevice(bridge.address) } }
        settle(composeRule, 1_000L)
        assertEquals(listOf("hello", "status", "set_wifi"), bridge.received.map { it.getString("cmd") })
        assertTrue(ble.bridgeConfigured)
    }

    @Test
    fun configureOnAnotherBridgeDropsTheOpenLinkAndConfiguresIt() {
        val other = BridgeStandIn(app, address = "24:6F:28:00:00:02", name = "MeltaVel-Bridge-0002")
        try {
            other.install()
            // The refusal of a name over 32 bytes leaves the link to the first bridge open.
            scanAndConfigure("F".repeat(33))
            assertTrue(ble.ready)
            enterWifi("FarmNet", "secret123")
            composeRule.onNodeWithTag("configure-${other.address}").performClick()
            settle(composeRule, 1_000L)
            assertEquals(listOf("hello", "status", "set_wifi"), other.received.map { it.getString("cmd") })
            assertEquals("FarmNet", other.ssid)
            assertEquals(other.address, ble.handoverDeviceId)
        } finally {
            other.close()
        }
    }

    @Test
    fun configureWithoutAWifiNameSendsNothing() {
        bridge.install()
        tap(R.string.action_scan)
        settle(composeRule, 2_000L)
        enterWifi("   ", "secret123")
        composeRule.onNodeWithTag("configure-${bridge.address}").performClick()
        settle(composeRule, 1_000L)
        composeRule.onNodeWithText(text(R.string.error_enter_wifi_name)).assertIsDisplayed()
        assertTrue(bridge.received.isEmpty())
    }

    @Test
    fun refreshedStatusShowsTheBridgesWifiAndRecordsItsIdentity() {
        bridge.ssid = "FarmNet"
        bridge.wifiConnected = true
        // A name over 32 bytes is refused by the bridge with its reason; the link stays up.
        scanAndConfigure("F".repeat(33))
        assertEquals("SSID is longer than 32 bytes", ble.bannerMessage)
        // A refusal clears the in-flight id and keeps the link, so Configure works again on either
        // bridge.
        assertNull(ble.configureInFlightDeviceId)
        assertTrue(ble.ready)

        val before = bridge.received.size
        tap(R.string.action_refresh_status)
        settle(composeRule, 1_000L)
        // Refresh repeats only hello and status, never set_wifi.
        assertEquals(listOf("hello", "status"), bridge.received.drop(before).map { it.getString("cmd") })
        composeRule.onNodeWithText(text(R.string.banner_bridge_online_on, "FarmNet")).assertIsDisplayed()
        assertEquals("MV1A2B3C", model.uiState.bridgeIdentity?.bridgeId)
        // The identity from the status reply lands in both the UI state and BridgeStorage.
        assertEquals("mv-bridge-1a2b3c4d", BridgeStorage(app).loadIdentity()?.deviceUuid)

        bridge.wifiConnected = false
        tap(R.string.action_refresh_status)
        settle(composeRule, 1_000L)
        assertEquals(text(R.string.banner_bridge_offline), ble.bannerMessage)
    }

    @Test
    fun linkLostWithAnErrorStatusEndsTheConfigureAttempt() {
        bridge.ssid = "FarmNet"
        scanAndConfigure("F".repeat(33))
        // The link drops with status 8, which must show up in the banner and reset ready and
        // bridgeConfigured.
        bridge.dropLink(status = 8)
        settle(composeRule, 500L)
        assertEquals(text(R.string.error_disconnected_with_reason, "8"), ble.bannerMessage)
        assertFalse(ble.ready)
        assertFalse(ble.bridgeConfigured)
    }
}
