/*
 * Robolectric tests of the bridge web pane, launched through ActivityScenario with an empty
 * compose rule. A BridgeIdentity for the cloud url is stored before each test, and BridgeStandIn
 * is brought online before launch. Tests then call the WebView's clients, shadows and JavaScript
 * interface directly and read what was loaded from ShadowWebView. They cover local and online
 * switching, link and popup routing, reload retries and the error row, the page's own move to the
 * cloud app, CSV downloads and the url helper rules.
 */
package com.meltavel.onboarding.android

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltavel.onboarding.android.data.BridgeIdentity
import com.meltavel.onboarding.android.data.BridgeStorage
import com.meltavel.onboarding.android.data.OnboardingSession
import com.meltavel.onboarding.android.data.SetupPhase
import com.meltavel.onboarding.android.data.setupPhase
import com.meltavel.onboarding.android.ui.DownloadJsBridge
import com.meltavel.onboarding.android.ui.decodeDataUrl
import com.meltavel.onboarding.android.ui.isCloudAppUrl
import com.meltavel.onboarding.android.ui.isIgnorablePopupUrl
import com.meltavel.onboarding.android.ui.isMeltaVelCloudApiUrl
import com.meltavel.onboarding.android.ui.isRemoteBridgeUrl
import com.meltavel.onboarding.android.ui.meltaVelDashboardUrlFromCloudUrl
import com.meltavel.onboarding.android.ui.shouldRetryCloudAuthHttpError
import com.meltavel.onboarding.stubs.BridgeStandIn
import com.meltavel.onboarding.stubs.findWebView
import com.meltavel.onboarding.stubs.settle
import com.meltavel.onboarding.stubs.settleUntil
import java.io.File
import java.util.Base64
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Opening the bridge locally and online, the web view clients and CSV downloads, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BridgeWebTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cloudUrl = "https://app.bridge-cloud.example/b/MV1A2B3C"
    private val bridge = BridgeStandIn(app).apply { farmMtlsReady = true }
    /**
     * Nullable because urlRules never launches the activity; tearDown closes it only when it
     * exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    private val model get() = ViewModelProvider(activity)[AppViewModel::class.java]
    /**
     * findWebView searches the activity's view tree; the !! fails a test when the pane shows no
     * WebView.
     */
    private val webView get() = findWebView(activity.window.decorView)!!
    /**
     * The shadow's last loaded url; the retry loop nulls its lastUrl field to detect the next
     * load.
     */
    private val loaded get() = shadowOf(webView).lastLoadedUrl

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Recorded before any launch, so the app starts already knowing this bridge and its cloud
        // url.
        BridgeStorage(app).recordIdentity(BridgeIdentity("mv-bridge-1a2b3c4d", "MV1A2B3C", cloudUrl))
    }

    @After
    fun tearDown() {
        scenario?.close()
        bridge.close()
    }

    /** Starts the app with the bridge on the network; returns the bridge page's url once it shows. */
    private fun launchWithBridge(): String {
        bridge.comeOnline()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        settle(composeRule, 7_000L)
        return model.uiState.discovery.bridge!!.url
    }

    private fun tap(id: Int) {
        composeRule.onNodeWithText(app.getString(id)).performClick()
        // waitForIdle lets the click's state change and recomposition finish before the test reads
        // model state.
        composeRule.waitForIdle()
    }

    /**
     * A main-frame GET with a user gesture, as the clients receive for a tapped link.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openLocalChecksTheKnownBridgeOrSearchesAndSaysWhenNoneAnswers() {
        // With a READY_ONLINE session saved, the app opens on the cloud url even though the bridge
        // is on the network.
        BridgeStorage(app).saveSession(
            OnboardingSession(bridgeId = "MV1A2B3C", remoteUrl = cloudUrl, phase = SetupPhase.READY_ONLINE),
        )
        val localUrl = launchWithBridge()
        assertEquals(cloudUrl, loaded)

        tap(R.string.bridge_web_go_local)
        settleUntil(composeRule, 3_000L) { model.uiState.setupPhase == SetupPhase.READY_AUTOMATIC }
        assertEquals(localUrl, loaded)

        // The bridge leaves the network: it is cleared, searched for again, and the online view shows.
        bridge.close()
        tap(R.string.bridge_web_go_local)
        settleUntil(composeRule, 5_000L) { model.uiState.setupPhase == SetupPhase.READY_ONLINE }
        assertNull(model.uiState.discovery.bridge)
        assertTrue(model.uiState.discovery.isSearching)
        assertEquals(cloudUrl, loaded)
        settle(composeRule, 7_000L)
        assertFalse(model.uiState.discovery.isSearching)
        // Losing a known bridge starts a new search without any toast.
        assertNull(ShadowToast.getTextOfLatestToast())

        // With no bridge known, an 8 s search runs and then tells the user.
        tap(R.string.bridge_web_go_local)
        // A search with no bridge known is still running at 7.5 s with no toast; by 8.5 s it has
        // ended with the local-unavailable toast.
        settle(composeRule, 7_500L)
        assertTrue(model.uiState.discovery.isSearching)
        assertNull(ShadowToast.getTextOfLatestToast())
        settle(composeRule, 1_000L)
        assertEquals(app.getString(R.string.bridge_web_local_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goOnlineSwitchesToTheCloudPageUnlessTheSetupSheetIsOpen() {
        val localUrl = launchWithBridge()
        assertEquals(localUrl, loaded)

        model.openSetup()
        // While the setup sheet is open, going online leaves the phase at READY_AUTOMATIC.
        model.openOnlineBridge()
        assertEquals(SetupPhase.READY_AUTOMATIC, model.uiState.setupPhase)
        model.closeSetup()

        tap(R.string.bridge_web_go_online)
        assertEquals(SetupPhase.READY_ONLINE, model.uiState.setupPhase)
        assertEquals(cloudUrl, loaded)
    }

    @Test
    fun webViewClientsRouteLinksPopupsCloudPagesAndRetryFailedLoads() {
        val localUrl = launchWithBridge()
        val web = webView
        val client = { shadowOf(web).webViewClient }

        // A link on the shown bridge host stays in the view, while another host is handed to an
        // ACTION_VIEW activity.
        assertFalse(client().shouldOverrideUrlLoading(web, request("${localUrl}settings")))
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://docs.example.org/help")))
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://docs.example.org/help", outside.dataString)

        val popupTarget = "${localUrl}readings"
        // The popup target comes from the hit-test anchor; onCreateWindow returns false and the
        // main view loads the target instead.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, popupTarget))
        assertFalse(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Message.obtain()))
        assertEquals(popupTarget, loaded)

        // Three reloads 1.5 s apart, then the error and a retry that reloads the bridge page.
        val refused = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        // For attempts 0 to 2 nothing reloads at 1.4 s and the target reloads by 1.6 s; the fourth
        // error reloads nothing and leaves the error text on screen.
        repeat(4) { attempt ->
            client().onReceivedError(web, request(popupTarget), refused)
            ReflectionHelpers.setField(shadowOf(web), "lastUrl", null)
            settle(composeRule, 1_400L)
            assertNull(loaded)
            settle(composeRule, 200L)
            assertEquals(if (attempt < 3) popupTarget else null, loaded)
        }
        composeRule.onNodeWithText("net::ERR_CONNECTION_REFUSED").assertIsDisplayed()
        tap(R.string.bridge_web_retry)
        // Retry loads the bridge url from the request, not the failed popup target.
        assertEquals(localUrl, loaded)

        // The page moves to the cloud app by itself: the app goes online without loading it again.
        client().onPageStarted(web, cloudUrl, null)
        client().onPageFinished(web, cloudUrl)
        composeRule.waitForIdle()
        assertEquals(SetupPhase.READY_ONLINE, model.uiState.setupPhase)
        assertEquals(localUrl, loaded)
        // The download script is injected once the page finishes.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("MeltaVelDownloads.saveDataUrl"))
    }

    @Test
    fun pageDownloadsAreSavedOrTheirErrorShown() {
        launchWithBridge()
        // Calls go straight to the interface object the WebView registered under the script's
        // name.
        val downloads = shadowOf(webView).getJavascriptInterface("MeltaVelDownloads") as DownloadJsBridge
        val csv = "time,temperature_c\n0,21.5\n"
        downloads.saveDataUrl("readings.csv", "text/csv", "data:text/csv;base64," + Base64.getEncoder().encodeToString(csv.toByteArray()))
        composeRule.waitForIdle()
        // The base64 payload is written under its given name in the app's external Downloads
        // folder.
        assertEquals(csv, File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "readings.csv").readText())

        // Without a comma the data url cannot be decoded, so the fixed error message shows.
        downloads.saveDataUrl("readings.csv", "text/csv", "data:text/csv;base64")
        composeRule.onNodeWithText("This CSV could not be saved from the app.").assertIsDisplayed()
        downloads.reportDownloadError("Export failed: no rows")
        composeRule.onNodeWithText("Export failed: no rows").assertIsDisplayed()
    }

    @Test
    fun urlRules() {
        assertTrue(isCloudAppUrl(cloudUrl))
        // Plain http is refused, and so is a host that only starts with the cloud host, since the
        // host must match exactly.
        assertFalse(isCloudAppUrl("http://app.bridge-cloud.example/b/MV1A2B3C"))
        assertFalse(isCloudAppUrl("https://app.bridge-cloud.example.evil.test/b/MV1A2B3C"))
        assertFalse(isRemoteBridgeUrl("https://app.bridge-cloud.example/login"))
        assertTrue(isMeltaVelCloudApiUrl("https://app.bridge-cloud.example/api/session"))
        assertFalse(isMeltaVelCloudApiUrl("http://127.0.0.1/api/info"))
        assertTrue(shouldRetryCloudAuthHttpError(cloudUrl, 401))
        assertFalse(shouldRetryCloudAuthHttpError(cloudUrl, 500))
        assertFalse(shouldRetryCloudAuthHttpError("http://127.0.0.1/", 403))
        // A lowercase id followed by more segments and a query still maps to the dashboard url
        // written as in cloudUrl.
        assertEquals(cloudUrl, meltaVelDashboardUrlFromCloudUrl("https://app.bridge-cloud.example/b/mv1a2b3c/settings?tab=1"))
        assertNull(meltaVelDashboardUrlFromCloudUrl("https://app.bridge-cloud.example/login"))
        assertTrue(isIgnorablePopupUrl("about:blank"))
        assertTrue(isIgnorablePopupUrl("JavaScript:void(0)"))
        assertFalse(isIgnorablePopupUrl(cloudUrl))
        val base64 = decodeDataUrl("data:text/csv;base64,YSxiCjEsMgo=")!!
        assertEquals("text/csv" to "a,b\n1,2\n", base64.mimeType to base64.bytes.decodeToString())
        // A non-base64 payload is percent-decoded and turned into UTF-8 bytes.
        assertEquals("a,é\n", decodeDataUrl("data:text/csv,a%2C%C3%A9%0A")!!.bytes.decodeToString())
        assertNull(decodeDataUrl("data:text/csv;base64"))
    }
}
