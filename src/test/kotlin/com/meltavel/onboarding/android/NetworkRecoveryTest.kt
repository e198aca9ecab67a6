/*
 * Drives the app over BLE to a BridgeStandIn, then checks how it finds the bridge again on the
 * network, through NSD or the farm-mesh.local probe, and how it secures the MQTT link through a
 * RegistryStandIn. setUp starts the registry and installs a fresh bridge for each test, and
 * tearDown closes both. handOver and runUntil move Robolectric's virtual clock on while reading
 * AppViewModel state. The last two tests call BridgeWebDiscovery and
 * AutomaticMqttProvisioningClient directly, without the screen.
 */
package com.meltavel.onboarding.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.meltavel.onboarding.android.data.BridgeStorage
import com.meltavel.onboarding.android.data.DiscoveredBridge
import com.meltavel.onboarding.android.data.SetupPhase
import com.meltavel.onboarding.android.data.setupPhase
import com.meltavel.onboarding.android.discovery.BridgeWebDiscovery
import com.meltavel.onboarding.android.provisioning.AutomaticMqttProvisioningClient
import com.meltavel.onboarding.android.provisioning.LocalUploadResult
import com.meltavel.onboarding.android.provisioning.ProvisionBundleResult
import com.meltavel.onboarding.stubs.BridgeStandIn
import com.meltavel.onboarding.stubs.RegistryStandIn
import com.meltavel.onboarding.stubs.settle
import com.meltavel.onboarding.stubs.settleUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Finding the bridge again on the network and securing its MQTT link, after the BLE hand-over. */
@RunWith(RobolectricTestRunner::class)
class NetworkRecoveryTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val registry = RegistryStandIn()
    private lateinit var bridge: BridgeStandIn
    /**
     * Looked up on each access, so it returns the ViewModel held by the current activity's store,
     * not one fixed when the test class was built.
     */
    private val model get() = ViewModelProvider(composeRule.activity)[AppViewModel::class.java]
    /**
     * Insertion-ordered and free of duplicates, so a test can assert that a message appeared even
     * after a later one replaced it on screen.
     */
    private val workflowMessages = linkedSetOf<String>()

    @Before
    fun setUp() {
        // Both Bluetooth permissions are granted before launch, so the test starts with scanning
        // allowed rather than at the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        registry.start()
        // With the registry passed in, each POST /generate_online_token on the bridge also
        // registers the bridge's new claim code with the registry.
        bridge = BridgeStandIn(app, registry = registry)
        bridge.install()
    }

    @After
    fun tearDown() {
        bridge.close()
        registry.close()
    }

    /** Scans, types the Wi-Fi and configures the stand-in through the screen, up to the hand-over. */
    private fun handOver() {
        // Seven virtual seconds let the screen start and the bridge's repeating advertise and NSD
        // tick run before Scan is tapped.
        settle(composeRule, 7_000L)
        composeRule.onNodeWithText(app.getString(R.string.action_scan)).performClick()
        settle(composeRule, 2_000L)
        composeRule.onNodeWithTag("ssid").performTextReplacement("FarmNet")
        composeRule.onNodeWithTag("password").performTextReplacement("secret123")
        // The configure button's test tag carries the bridge's BLE address, so this taps the scan
        // result for this bridge.
        composeRule.onNodeWithTag("configure-${bridge.address}").performClick()
        // The bridge answers ok to set_wifi and drops the link 300 ms later; bridgeConfigured must
        // turn true within 5 s.
        runUntil(5_000L) { model.uiState.ble.bridgeConfigured }
        assertEquals(SetupPhase.WAITING_FOR_LOCAL, model.uiState.setupPhase)
    }

    /** Moves the virtual clock on until [done] holds, noting each workflow message on the way. */
    private fun runUntil(limitMillis: Long, done: () -> Boolean) = settleUntil(composeRule, limitMillis) {
        // The message is recorded before done() is checked, so one shown on the final step is
        // captured too.
        model.uiState.workflowMessage.takeIf { it.isNotBlank() }?.let(workflowMessages::add)
        done()
    }

    private fun ready() = model.uiState.setupPhase == SetupPhase.READY_AUTOMATIC

    @Test
    fun findsTheBridgeThroughNsdAndBecomesReady() {
        bridge.farmMtlsReady = true
        handOver()
        runUntil(10_000L, ::ready)
        assertEquals("MV1A2B3C", model.uiState.bridgeIdentity?.bridgeId)
        // The URL comes from the NSD resolve answer: the loopback host, port 80 and path "/".
        assertEquals("http://127.0.0.1:80/", model.uiState.discovery.bridge?.url)
        // The phase is also persisted, so a later launch can read it back.
        assertEquals(SetupPhase.READY_AUTOMATIC, BridgeStorage(app).loadSession()?.phase)
    }

    @Test
    fun findsTheBridgeAtFarmMeshLocalWhenNsdStaysSilent() {
        bridge.farmMtlsReady = true
        // With NSD silent, the only way left is the hostname probe, which is why farm-mesh.local
        // is expected.
        bridge.nsdAnswers = false
        handOver()
        runUntil(10_000L, ::ready)
        assertEquals("http://farm-mesh.local:80/", model.uiState.discovery.bridge?.url)
    }

    @Test
    fun fallsToRetryAfterSixtySecondsThenSearchesAgainUntilTheBridgeAnswers() {
        bridge.farmMtlsReady = true
        // The bridge drops the link after set_wifi but never comes online, so every search fails
        // until comeOnline below.
        bridge.joinsWifi = false
        handOver()
        // The search's NSD restart at 8 s waits for the phone to report the old discovery stopped.
        settle(composeRule, 9_000L)
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // Exactly one registered listener at 9 s means the old discovery was stopped before the
        // new one was registered, not left running beside it.
        assertEquals(1, nsd.getDiscoveryListeners("_meltavel._tcp.")?.size)
        settle(composeRule, 50_000L)
        // At 59 s after hand-over the phase is still WAITING_FOR_LOCAL, and it must turn
        // RETRY_REQUIRED within the next 2 s, which puts the cut-off at about sixty seconds.
        assertEquals(SetupPhase.WAITING_FOR_LOCAL, model.uiState.setupPhase)
        runUntil(2_000L) { model.uiState.setupPhase == SetupPhase.RETRY_REQUIRED }
        assertEquals(app.getString(R.string.setup_recovery_failed), model.uiState.ble.bannerMessage)

        // Forty more seconds pass in RETRY_REQUIRED before the bridge joins, and READY_AUTOMATIC
        // must still follow within 40 s, so searching goes on after the retry state.
        settle(composeRule, 40_000L)
        bridge.comeOnline()
        runUntil(40_000L, ::ready)
        assertEquals("MV1A2B3C", model.uiState.bridgeIdentity?.bridgeId)
    }

    @Test
    fun securesTheMqttLinkThroughTheRegistryAndWaitsForTheRestart() {
        // farmMtlsReady starts false here; the bridge sets it true only after it accepts
        // /api/mqtt_provision and finishes its 500 ms restart.
        handOver()
        runUntil(40_000L) { ready() && model.uiState.bridgeIdentity?.farmMtlsReady == true }
        assertTrue(workflowMessages.contains("Securing the bridge cloud link now."))
        assertTrue(workflowMessages.contains("Secure MQTT is being applied. Waiting for the bridge to restart."))
        // The bridge generates a new claim code on each POST /generate_online_token, so the last
        // registry request must carry that newest code.
        assertEquals(bridge.claimCode, registry.requests.last().getString("claimCode"))
        assertEquals(
            "mv-bridge-1a2b3c4d",
            bridge.mqttPayload?.getString("deviceUuid"),
        )
    }

    @Test
    fun claimNotReadyIsRetriedWithTheBridgesFreshCode() {
        // The registry does not know 123456, so the first request carries it and gets
        // claim_not_ready, and a later request carries the fresh code.
        bridge.claimCode = "123456"
        handOver()
        runUntil(40_000L) { ready() && model.uiState.bridgeIdentity?.farmMtlsReady == true }
        assertEquals("123456", registry.requests.first().getString("claimCode"))
        assertEquals(bridge.claimCode, registry.requests.last().getString("claimCode"))
        assertTrue(workflowMessages.contains("Waiting for the bridge claim token before securing MQTT."))
    }

    @Test
    fun finalRegistryFailureEndsReadyWithoutMtls() {
        bridge.claimCode = "123456"
        // The registry expects 654321 while the bridge reports 123456; that answer is
        // invalid_claim_code, a final failure, so only one request is made and no payload reaches
        // the bridge.
        registry.registerClaim(bridge.bridgeId, bridge.deviceId, "654321")
        handOver()
        runUntil(20_000L, ::ready)
        assertFalse(model.uiState.bridgeIdentity!!.farmMtlsReady)
        assertNull(bridge.mqttPayload)
        assertEquals(1, registry.requests.size)
    }

    @Test
    fun verifyingAKnownBridgeChecksItsIdAndReachability() {
        val discovery = BridgeWebDiscovery(app)
        val known = DiscoveredBridge(id = "MV1A2B3C", name = "b", model = "m", url = "http://127.0.0.1/")
        // Unreachable: both tries fail.
        assertNull(runBlocking { discovery.verifyExistingBridge(known, preferredBridgeId = "MV1A2B3C") })
        bridge.comeOnline()
        // A lowercase preferred id still verifies, so the id comparison ignores case.
        val verified = runBlocking { discovery.verifyExistingBridge(known, preferredBridgeId = "mv1a2b3c") }
        assertEquals("mv-bridge-1a2b3c4d", verified?.deviceUuid)
        // Another bridge answers at the address.
        assertNull(runBlocking { discovery.verifyExistingBridge(known, preferredBridgeId = "MV999") })
        bridge.close()
        // A bridge that reports no id is taken as the one expected.
        val anonymous = BridgeStandIn(app, bridgeId = "").apply { comeOnline() }
        try {
            assertNotNull(runBlocking { discovery.verifyExistingBridge(known, preferredBridgeId = "MV1A2B3C") })
        } finally {
            anonymous.close()
            discovery.close()
        }
    }

    @Test
    fun registryAndUploadAnswersMapToResults() = runBlocking {
        val client = AutomaticMqttProvisioningClient()
        // The arguments never change; each answer below depends only on the registry's state at
        // the time of the call.
        val ask = suspend { client.requestProvisioningBundle("MV1A2B3C", "mv-bridge-1a2b3c4d", "123456") }
        assertEquals("claim_not_ready", (ask() as ProvisionBundleResult.RetryableFailure).errorCode)
        registry.registerClaim("MV1A2B3C", "mv-bridge-1a2b3c4d", "654321")
        assertEquals("invalid_claim_code", (ask() as ProvisionBundleResult.Failure).errorCode)
        registry.registerClaim("MV1A2B3C", "mv-bridge-1a2b3c4d", "123456")
        // The first success issues a certificate, and asking again with the same claim reports
        // that the existing one was reused.
        assertFalse((ask() as ProvisionBundleResult.Success).reusedExistingCertificate)
        assertTrue((ask() as ProvisionBundleResult.Success).reusedExistingCertificate)
        // With the registry closed the request cannot connect, which maps to a retryable
        // network_error, not a final failure.
        registry.close()
        assertEquals("network_error", (ask() as ProvisionBundleResult.RetryableFailure).errorCode)

        // A bridge found at an IPv6 literal is asked there, with one pair of brackets.
        bridge.comeOnline()
        // The bridge returns bridge_id only on GET /api/info, so the client must ask that endpoint
        // rather than /ui.
        assertEquals("MV1A2B3C", client.fetchLocalBridgeInfo("http://[::ffff:127.0.0.1]/ui")?.bridgeId)

        // A 2xx answer without "ok" is a rejection.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/api/mqtt_provision") { exchange ->
                val body = """{"accepted":true}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val result = client.uploadProvisioningPayload("http://localhost:${server.address.port}/ui", JSONObject())
            assertEquals("upload_failed", (result as LocalUploadResult.Failure).errorCode)
        } finally {
            server.stop(0)
        }
    }
}
