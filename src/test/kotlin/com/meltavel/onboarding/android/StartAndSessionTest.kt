/*
 * Launches MainActivity with ActivityScenario behind an empty compose rule, so each test decides
 * when the activity starts and can recreate, close or relaunch it. The tests cover the one
 * automatic Bluetooth permission request and the grant button, opening and closing the setup
 * sheet, and how identity and session saved through BridgeStorage carry over to a new activity and
 * ViewModel. One test lets a recovery deadline pass while the activity is in the background.
 * tearDown closes whichever scenario and bridge a test created.
 */
package com.meltavel.onboarding.android

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltavel.onboarding.android.data.BridgeIdentity
import com.meltavel.onboarding.android.data.BridgeStorage
import com.meltavel.onboarding.android.data.OnboardingSession
import com.meltavel.onboarding.android.data.SetupPhase
import com.meltavel.onboarding.android.data.setupPhase
import com.meltavel.onboarding.stubs.BridgeStandIn
import com.meltavel.onboarding.stubs.settle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Permissions, the setup sheet and what survives a restart, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartAndSessionTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Order matters, because assertArrayEquals compares the requested permissions element by
     * element.
     */
    private val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    /**
     * Saved into BridgeStorage before launch, so the app starts with a known bridge and no BLE
     * step.
     */
    private val identity = BridgeIdentity(
        deviceUuid = "mv-bridge-1a2b3c4d",
        bridgeId = "MV1A2B3C",
        remoteUrl = "https://app.bridge-cloud.example/b/MV1A2B3C",
    )
    /**
     * Both are nullable because only some tests create them; tearDown closes whichever exist.
     */
    private var bridge: BridgeStandIn? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        bridge?.close()
    }

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * onActivity runs block synchronously, so value is set before the return; the unchecked cast
     * lets T itself be nullable, as the lastRequestedPermission read after recreate needs.
     */
    private fun <T> ActivityScenario<MainActivity>.read(block: (MainActivity) -> T): T {
        var value: T? = null
        onActivity { value = block(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Reads the ViewModel from the activity's own store, so after a relaunch it returns whatever
     * that new store holds.
     */
    private fun ActivityScenario<MainActivity>.model(): AppViewModel =
        read { ViewModelProvider(it)[AppViewModel::class.java] }

    private fun text(id: Int) = app.getString(id)

    @Test
    fun asksOnceForBluetoothAndOffersTheGrantButtonWhileDenied() {
        val scenario = launch()
        composeRule.waitForIdle()
        val first = scenario.read { shadowOf(it).lastRequestedPermission }
        assertArrayEquals(bluetooth, first.requestedPermissions)
        // The denial is passed straight to onRequestPermissionsResult with the request code of the
        // recorded request, both results DENIED.
        scenario.onActivity {
            @Suppress("DEPRECATION")
            it.onRequestPermissionsResult(first.requestCode, bluetooth, IntArray(2) { PackageManager.PERMISSION_DENIED })
        }
        composeRule.onNodeWithText(text(R.string.permissions_bluetooth_needed)).assertIsDisplayed()

        // A recreated activity remembers that it asked: no second automatic prompt.
        scenario.recreate()
        composeRule.waitForIdle()
        // The recreated activity's shadow has recorded no request, so null here shows that the
        // activity did not ask again.
        assertNull(scenario.read { shadowOf(it).lastRequestedPermission })

        composeRule.onNodeWithText(text(R.string.permissions_grant)).performClick()
        val second = scenario.read { shadowOf(it).lastRequestedPermission }
        assertArrayEquals(bluetooth, second.requestedPermissions)
        // The permissions are granted in the shadow before the result is delivered, so any check
        // the app makes then finds them granted.
        shadowOf(app).grantPermissions(*bluetooth)
        scenario.onActivity {
            @Suppress("DEPRECATION")
            it.onRequestPermissionsResult(second.requestCode, bluetooth, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        }
        composeRule.onNodeWithText(text(R.string.permissions_grant)).assertDoesNotExist()
    }

    @Test
    fun setupSheetOpensFromTheBridgeViewAndClosesWithDoneAndBack() {
        shadowOf(app).grantPermissions(*bluetooth)
        BridgeStorage(app).recordIdentity(identity)
        val scenario = launch()
        settle(composeRule, 7_000L)
        val sheetTitle = text(R.string.setup_title)

        composeRule.onNodeWithText(text(R.string.bridge_web_setup)).performClick()
        // Two roots means the sheet is shown in its own window above the activity's content.
        composeRule.onAllNodes(isRoot()).assertCountEquals(2)
        composeRule.onNodeWithText(sheetTitle).assertIsDisplayed()
        composeRule.onNodeWithText(text(R.string.action_done)).performClick()
        composeRule.waitForIdle()
        composeRule.onNodeWithText(sheetTitle).assertDoesNotExist()

        composeRule.onNodeWithText(text(R.string.bridge_web_setup)).performClick()
        composeRule.onNodeWithText(sheetTitle).assertIsDisplayed()
        // Back with the sheet open closes only the sheet, and the activity is not finishing.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
        composeRule.onNodeWithText(sheetTitle).assertDoesNotExist()
        assertFalse(scenario.read { it.isFinishing })

        // With no sheet open, Back does the default and finishes the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(scenario.read { it.isFinishing })
    }

    @Test
    fun identityAndSessionSurviveANewActivityAndViewModel() {
        shadowOf(app).grantPermissions(*bluetooth)
        // The bridge is already on the network with mTLS ready before launch, so the first
        // activity reaches READY_AUTOMATIC without BLE.
        bridge = BridgeStandIn(app).apply {
            farmMtlsReady = true
            comeOnline()
        }
        val first = launch()
        settle(composeRule, 7_000L)
        val firstModel = first.model()
        assertEquals(SetupPhase.READY_AUTOMATIC, firstModel.uiState.setupPhase)
        assertEquals("MV1A2B3C", firstModel.uiState.bridgeIdentity?.bridgeId)
        // Going online moves the phase to READY_ONLINE, which the second launch has to read back
        // from storage.
        composeRule.onNodeWithText(text(R.string.bridge_web_go_online)).performClick()
        first.close()

        val second = launch()
        composeRule.waitForIdle()
        val secondModel = second.model()
        // A different ViewModel instance shows the phase and identity came from storage, not from
        // a retained model.
        assertNotSame(firstModel, secondModel)
        assertEquals(SetupPhase.READY_ONLINE, secondModel.uiState.setupPhase)
        assertEquals(firstModel.uiState.bridgeIdentity, secondModel.uiState.bridgeIdentity)
    }

    @Test
    fun recoveryDeadlinePassedInTheBackgroundMeansRetryOnForeground() {
        shadowOf(app).grantPermissions(*bluetooth)
        // The session's deadline is wall-clock time, which the looper's virtual clock does not move.
        val deadline = System.currentTimeMillis() + 10_000L
        BridgeStorage(app).apply {
            recordIdentity(identity)
            saveSession(
                OnboardingSession(
                    bridgeId = identity.bridgeId,
                    phase = SetupPhase.WAITING_FOR_LOCAL,
                    expiresAtMillis = deadline,
                ),
            )
        }
        val scenario = launch()
        composeRule.waitForIdle()
        val model = scenario.model()
        // An unexpired WAITING_FOR_LOCAL session makes the app search as soon as it launches.
        assertTrue(model.uiState.discovery.isSearching)

        // CREATED puts the activity in the background, and the search stops there.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(model.uiState.discovery.isSearching)
        // Sixty-one virtual seconds pass, more than the sixty-second recovery wait, yet the phase
        // does not change.
        settle(composeRule, 61_000L)
        // In the background no timer ran: the phase is still the one it left.
        assertEquals(SetupPhase.WAITING_FOR_LOCAL, model.uiState.setupPhase)
        // Sleeps in real time until just past the wall-clock deadline, never less than 0 ms: with
        // 3,000 ms left it sleeps 3,010 ms.
        Thread.sleep(maxOf(0L, deadline - System.currentTimeMillis() + 10L))

        // On resume the stored deadline has passed in wall-clock time, so the phase must become
        // RETRY_REQUIRED with the recovery-failed banner.
        scenario.moveToState(Lifecycle.State.RESUMED)
        composeRule.waitForIdle()
        assertEquals(SetupPhase.RETRY_REQUIRED, model.uiState.setupPhase)
        assertEquals(text(R.string.setup_recovery_failed), model.uiState.ble.bannerMessage)
    }
}
