/*
 * Coordinates an Android bridge onboarding flow by merging BLE provisioning state and local web
 * discovery state into one Compose-observable AppUiState, and by driving a persisted
 * OnboardingSession through its SetupPhase values. The two collectors started in init feed every
 * BLE and discovery update into uiState, and those updates trigger identity recording, session
 * bootstrapping, recovery timers and automatic adoption of a found local bridge. When BLE first
 * reports the bridge configured, the session enters WAITING_FOR_LOCAL with a 60-second deadline.
 * Finding the bridge again leads to READY_AUTOMATIC, sometimes after automatic MQTT certificate
 * provisioning; a passed deadline leads to RETRY_REQUIRED and repeated rediscovery. Session
 * changes after startup all go through persistSession so storage and uiState stay in step, and the
 * UI must call onAppForeground and onAppBackground to start and stop timers and discovery.
 */
package com.meltavel.onboarding.android

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.meltavel.onboarding.android.ble.BleProvisioningClient
import com.meltavel.onboarding.android.data.AppUiState
import com.meltavel.onboarding.android.data.BleUiState
import com.meltavel.onboarding.android.data.BridgeIdentity
import com.meltavel.onboarding.android.data.BridgeStorage
import com.meltavel.onboarding.android.data.DiscoveredBridge
import com.meltavel.onboarding.android.data.OnboardingSession
import com.meltavel.onboarding.android.data.SetupPhase
import com.meltavel.onboarding.android.data.currentSessionBridgeId
import com.meltavel.onboarding.android.data.currentSessionDeviceUuid
import com.meltavel.onboarding.android.data.currentSessionRemoteUrl
import com.meltavel.onboarding.android.data.isSetupInProgress
import com.meltavel.onboarding.android.data.isWaitingForLocalRecovery
import com.meltavel.onboarding.android.data.localWebBridge
import com.meltavel.onboarding.android.data.savedOnlineWebBridge
import com.meltavel.onboarding.android.data.setupPhase
import com.meltavel.onboarding.android.discovery.BridgeWebDiscovery
import com.meltavel.onboarding.android.provisioning.AutomaticMqttProvisioningClient
import com.meltavel.onboarding.android.provisioning.LocalBridgeProvisioningInfo
import com.meltavel.onboarding.android.provisioning.LocalUploadResult
import com.meltavel.onboarding.android.provisioning.ProvisionBundleResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application.applicationContext
    private val storage = BridgeStorage(app)
    private val bleClient = BleProvisioningClient(app)
    private val bridgeDiscovery = BridgeWebDiscovery(app)
    private val automaticMqttProvisioningClient = AutomaticMqttProvisioningClient()
    /**
     * Each Job field holds at most one coroutine of its kind: a new start either cancels the
     * previous job or returns early while it is active, and onAppBackground and onCleared cancel
     * all of them.
     */
    private var setupRecoveryJob: Job? = null
    private var localRecoveryReadyJob: Job? = null
    private var retryRequiredDiscoveryJob: Job? = null
    private var automaticProvisioningJob: Job? = null
    private var localBridgeValidationJob: Job? = null
    /**
     * Keeps the previous BLE snapshot so handleBleState can detect the false-to-true edge of
     * bridgeConfigured instead of reacting to every emission that still reports it.
     */
    private var lastBleState: BleUiState = bleClient.state.value

    /**
     * Written only inside this class and always replaced through copy, so each change produces a
     * new value that Compose observes; initialState runs during construction, so bleClient,
     * bridgeDiscovery and storage must stay declared above this property.
     */
    var uiState by mutableStateOf(initialState())
        private set

    init {
        viewModelScope.launch {
            bleClient.state.collect { nextState ->
                handleBleState(nextState)
            }
        }
        viewModelScope.launch {
            bridgeDiscovery.state.collect { nextState ->
                val previousBridgeId = uiState.localWebBridge?.id
                uiState = uiState.copy(discovery = nextState)
                // Adoption and the 2-second ready timer re-run only when the discovered bridge id
                // changes, including a bridge appearing or disappearing; a change to only the
                // searching flag leaves a pending ready timer running.
                if (nextState.bridge?.id != previousBridgeId) {
                    autoAdoptDiscoveredLocalBridgeIfNeeded()
                    scheduleLocalRecoveryReadyIfNeeded()
                }
                // Runs on every emission, so a search that ends with no bridge while in
                // RETRY_REQUIRED queues the next search.
                scheduleRetryRequiredDiscoveryIfNeeded()
            }
        }
    }

    fun onAppForeground() {
        bleClient.updateBluetoothState()
        bleClient.state.value.observedBridgeIdentity?.let { identity ->
            recordBridgeIdentity(identity)
        }
        bootstrapIfNeeded()
        // The expiry check runs before the phase switch, so a WAITING_FOR_LOCAL session whose
        // deadline passed in the background is handled by the RETRY_REQUIRED branch.
        refreshExpiry()
        syncOnboardingSessionIdentity()
        when (uiState.setupPhase) {
            // Resumes the timer from the stored expiresAtMillis, so only the remaining time is
            // waited rather than a fresh 60 seconds.
            SetupPhase.WAITING_FOR_LOCAL -> scheduleSetupRecovery()
            SetupPhase.RETRY_REQUIRED -> {
                localRecoveryReadyJob?.cancel()
                localRecoveryReadyJob = null
                // Any pending ready timer is dropped, the BLE client is told recovery timed out,
                // and a search starts without the usual 2-second gap.
                bleClient.handleLocalRecoveryTimeout()
                scheduleRetryRequiredDiscoveryIfNeeded(delayMillis = 0L)
            }
            SetupPhase.ONBOARDING,
            SetupPhase.READY_AUTOMATIC,
            SetupPhase.READY_ONLINE -> {
                // A known local bridge is re-verified; it is opened only when the phase is
                // READY_AUTOMATIC, and the fallback to online applies only when a saved online
                // bridge exists. Without a local bridge, a discovery pass runs instead.
                uiState.localWebBridge?.let { localBridge ->
                    validateLocalBridgeAvailability(
                        bridge = localBridge,
                        openLocalAfterSuccess = uiState.setupPhase == SetupPhase.READY_AUTOMATIC,
                        fallbackToOnline = uiState.savedOnlineWebBridge() != null,
                    )
                } ?: run {
                    bridgeDiscovery.refresh(
                        preferredBridgeId = uiState.currentSessionBridgeId().ifBlank { null },
                    )
                }
            }
        }
        // Re-evaluated after the phase handling, so any phase change made above is taken into
        // account.
        autoAdoptDiscoveredLocalBridgeIfNeeded()
        scheduleLocalRecoveryReadyIfNeeded()
    }

    /**
     * Stopping timers here loses no deadline, because expiresAtMillis stays in the stored session
     * and onAppForeground reschedules from it.
     */
    fun onAppBackground() {
        setupRecoveryJob?.cancel()
        setupRecoveryJob = null
        localRecoveryReadyJob?.cancel()
        localRecoveryReadyJob = null
        retryRequiredDiscoveryJob?.cancel()
        retryRequiredDiscoveryJob = null
        automaticProvisioningJob?.cancel()
        automaticProvisioningJob = null
        localBridgeValidationJob?.cancel()
        localBridgeValidationJob = null
        bridgeDiscovery.stop()
    }

    fun updateSsidInput(value: String) {
        bleClient.updateSsidInput(value)
    }

    fun updatePasswordInput(value: String) {
        bleClient.updatePasswordInput(value)
    }

    fun togglePasswordVisibility() {
        uiState = uiState.copy(showPassword = !uiState.showPassword)
    }

    fun startScan() {
        bleClient.startScan()
    }

    fun stopScan() {
        bleClient.stopScan()
    }

    fun refreshStatus() {
        bleClient.refreshStatus()
    }

    /**
     * The phase is persisted before BLE configuration starts, so BLE updates caused by the
     * configuration already see an ONBOARDING session.
     */
    fun configureDevice(deviceId: String) {
        setPhase(SetupPhase.ONBOARDING)
        bleClient.configureSelected(deviceId)
    }

    fun openSetup() {
        uiState = uiState.copy(showSetupSheet = true)
    }

    fun closeSetup() {
        uiState = uiState.copy(showSetupSheet = false)
    }

    /**
     * With no local bridge known, this runs an 8-second discovery that asks to be notified if
     * nothing is found and returns; otherwise it verifies the known bridge and opens it on
     * success.
     */
    fun openLocalBridge() {
        val localBridge = uiState.localWebBridge
        if (localBridge == null) {
            bridgeDiscovery.refresh(
                searchDurationMillis = MANUAL_LOCAL_DISCOVERY_TIMEOUT_MS,
                preferredBridgeId = uiState.currentSessionBridgeId().ifBlank { null },
                notifyIfNotFound = true,
            )
            return
        }
        validateLocalBridgeAvailability(
            bridge = localBridge,
            openLocalAfterSuccess = true,
            fallbackToOnline = uiState.savedOnlineWebBridge() != null,
        )
    }

    fun openOnlineBridge() {
        // Ignored while the setup sheet is shown, so setup is not interrupted by a switch to
        // online mode.
        if (!uiState.showSetupSheet) {
            setPhase(SetupPhase.READY_ONLINE)
        }
    }

    /**
     * Builds the starting state from storage: when no session is stored but an identity is, a
     * READY_AUTOMATIC session is made from the identity's device UUID, bridge id and remote URL.
     */
    private fun initialState(): AppUiState {
        val savedIdentity = storage.loadIdentity()
        val storedSession = storage.loadSession()
        var savedSession = storedSession
        if (savedSession == null && savedIdentity != null) {
            savedSession = OnboardingSession(
                deviceUuid = savedIdentity.deviceUuid,
                bridgeId = savedIdentity.bridgeId,
                remoteUrl = savedIdentity.remoteUrl,
                phase = SetupPhase.READY_AUTOMATIC,
            )
        }
        // Saved only when the session was made above, so later launches load it directly and an
        // existing stored session is never rewritten here.
        if (storedSession == null && savedSession != null) {
            storage.saveSession(savedSession)
        }
        return AppUiState(
            ble = bleClient.state.value,
            discovery = bridgeDiscovery.state.value,
            bridgeIdentity = savedIdentity,
            onboardingSession = savedSession,
        )
    }

    /**
     * Every BLE emission is copied into uiState, any observed identity is recorded, and the stored
     * previous snapshot is used for edge detection.
     */
    private fun handleBleState(nextState: BleUiState) {
        val previousState = lastBleState
        uiState = uiState.copy(ble = nextState)
        nextState.observedBridgeIdentity?.let { identity ->
            recordBridgeIdentity(identity)
        }
        // Recovery starts only on the transition of bridgeConfigured from false to true and not
        // while already waiting, so repeated emissions do not reset the 60-second deadline.
        if (nextState.bridgeConfigured &&
            !previousState.bridgeConfigured &&
            !uiState.isWaitingForLocalRecovery
        ) {
            beginSetupRecovery()
        }
        // Updated last, after the edge check has compared against the older snapshot.
        lastBleState = nextState
    }

    /**
     * The early return on an equal identity stops repeated writes, since this is called from both
     * collectors, adoption and every provisioning poll.
     */
    private fun recordBridgeIdentity(identity: BridgeIdentity) {
        if (identity == uiState.bridgeIdentity) {
            return
        }
        storage.recordIdentity(identity)
        uiState = uiState.copy(bridgeIdentity = identity)
        bootstrapIfNeeded()
        syncOnboardingSessionIdentity()
    }

    /**
     * Creates a session only when none exists and at least one of device UUID, bridge id or remote
     * URL is non-blank; an identity with only a remote URL yields a READY_AUTOMATIC session with
     * empty UUID and bridge id.
     */
    private fun bootstrapIfNeeded() {
        if (uiState.onboardingSession != null) {
            return
        }
        val deviceUuid = uiState.bridgeIdentity?.deviceUuid.orEmpty()
        val bridgeId = uiState.bridgeIdentity?.bridgeId.orEmpty()
        val remoteUrl = uiState.bridgeIdentity?.remoteUrl
        if (deviceUuid.isBlank() && bridgeId.isBlank() && remoteUrl.isNullOrBlank()) {
            return
        }
        persistSession(
            OnboardingSession(
                deviceUuid = deviceUuid,
                bridgeId = bridgeId,
                remoteUrl = remoteUrl.orEmpty(),
                phase = SetupPhase.READY_AUTOMATIC,
            ),
        )
    }

    /**
     * Only a WAITING_FOR_LOCAL session with a deadline at or before now is moved to
     * RETRY_REQUIRED, with the deadline cleared; a deadline of 1000 checked at now 1000 counts as
     * expired, and a null deadline never expires.
     */
    private fun refreshExpiry(nowMillis: Long = System.currentTimeMillis()) {
        val session = uiState.onboardingSession ?: return
        if (session.phase == SetupPhase.WAITING_FOR_LOCAL &&
            session.expiresAtMillis != null &&
            session.expiresAtMillis <= nowMillis
        ) {
            persistSession(
                session.copy(phase = SetupPhase.RETRY_REQUIRED, expiresAtMillis = null),
            )
        }
    }

    /**
     * Merges identity into the session field by field: a non-blank identity value wins, and a
     * blank one keeps the session's value. With no session yet, it falls back to bootstrapping.
     */
    private fun syncOnboardingSessionIdentity() {
        val identity = uiState.bridgeIdentity ?: return
        val session = uiState.onboardingSession
        if (session == null) {
            bootstrapIfNeeded()
            return
        }
        val nextSession = session.copy(
            deviceUuid = identity.deviceUuid.ifBlank { session.deviceUuid },
            bridgeId = identity.bridgeId.ifBlank { session.bridgeId },
            remoteUrl = identity.remoteUrl.ifBlank { session.remoteUrl },
        )
        // Writing only on a real change avoids a storage write and uiState replacement for
        // identical data.
        if (nextSession != session) {
            persistSession(nextSession)
        }
    }

    /**
     * Blank arguments fall back to the current session's values, so a call can change only the
     * phase without erasing identity. expiresAtMillis defaults to null, so any call without an
     * explicit deadline clears it; for example, setPhase(READY_AUTOMATIC) after waiting drops the
     * recovery deadline.
     */
    private fun setPhase(
        phase: SetupPhase,
        deviceUuid: String = uiState.currentSessionDeviceUuid(),
        bridgeId: String = uiState.currentSessionBridgeId(),
        remoteUrl: String? = uiState.currentSessionRemoteUrl(),
        expiresAtMillis: Long? = null,
    ) {
        // With no session yet, the new one starts from OnboardingSession defaults.
        val current = uiState.onboardingSession ?: OnboardingSession()
        persistSession(
            current.copy(
                deviceUuid = deviceUuid.ifBlank { uiState.onboardingSession?.deviceUuid.orEmpty() },
                bridgeId = bridgeId.ifBlank { uiState.onboardingSession?.bridgeId.orEmpty() },
                remoteUrl = remoteUrl.orEmpty().ifBlank { uiState.onboardingSession?.remoteUrl.orEmpty() },
                phase = phase,
                expiresAtMillis = expiresAtMillis,
            ),
        )
    }

    /**
     * Unlike setPhase, this does nothing when there is no session and never touches phase or
     * deadline; blank arguments keep existing values.
     */
    private fun updateSessionIdentity(deviceUuid: String, bridgeId: String, remoteUrl: String?) {
        val current = uiState.onboardingSession ?: return
        val next = current.copy(
            deviceUuid = deviceUuid.ifBlank { current.deviceUuid },
            bridgeId = bridgeId.ifBlank { current.bridgeId },
            remoteUrl = remoteUrl.orEmpty().ifBlank { current.remoteUrl },
        )
        if (next != current) {
            persistSession(next)
        }
    }

    /**
     * This is the only write path after startup: storage is written first, then uiState. Leaving
     * RETRY_REQUIRED cancels any pending retry search so it cannot start in the wrong phase.
     */
    private fun persistSession(session: OnboardingSession) {
        storage.saveSession(session)
        uiState = uiState.copy(onboardingSession = session)
        if (session.phase != SetupPhase.RETRY_REQUIRED) {
            retryRequiredDiscoveryJob?.cancel()
            retryRequiredDiscoveryJob = null
        }
    }

    /**
     * Skips an identical message to avoid a needless uiState replacement; the empty string is how
     * callers clear the message.
     */
    private fun setWorkflowMessage(message: String) {
        if (uiState.workflowMessage == message) {
            return
        }
        uiState = uiState.copy(workflowMessage = message)
    }

    /**
     * Any running provisioning and pending ready timer are dropped before the new 60-second
     * deadline is stored, so scheduleSetupRecovery reads that deadline.
     */
    private fun beginSetupRecovery() {
        automaticProvisioningJob?.cancel()
        automaticProvisioningJob = null
        setWorkflowMessage("")
        localRecoveryReadyJob?.cancel()
        localRecoveryReadyJob = null
        setPhase(
            phase = SetupPhase.WAITING_FOR_LOCAL,
            expiresAtMillis = System.currentTimeMillis() + BRIDGE_RECOVERY_TIMEOUT_MS,
        )
        scheduleSetupRecovery()
    }

    /**
     * Restarts recovery discovery and waits until the stored deadline. A deadline 45 seconds away
     * waits 45 seconds, a missing deadline waits the full 60, and a passed one finishes at once as
     * not found.
     */
    private fun scheduleSetupRecovery() {
        setupRecoveryJob?.cancel()
        bridgeDiscovery.beginRecoveryDiscovery(
            preferredBridgeId = uiState.currentSessionBridgeId().ifBlank { null },
            searchDurationMillis = BRIDGE_RECOVERY_TIMEOUT_MS,
        )
        val expiresAtMillis = uiState.onboardingSession?.expiresAtMillis
            ?: (System.currentTimeMillis() + BRIDGE_RECOVERY_TIMEOUT_MS)
        val delayMillis = expiresAtMillis - System.currentTimeMillis()
        if (delayMillis <= 0L) {
            finishSetupRecovery(foundLocalBridge = false)
            return
        }
        setupRecoveryJob = viewModelScope.launch {
            delay(delayMillis)
            // At expiry, recovery fails only if still waiting with no local bridge; when a bridge
            // is present, the ready timer decides instead.
            if (uiState.setupPhase == SetupPhase.WAITING_FOR_LOCAL && uiState.localWebBridge == null) {
                finishSetupRecovery(foundLocalBridge = false)
            }
        }
    }

    /**
     * Always clears the pending timer first, so a call made after the bridge vanished or the phase
     * changed just cancels it.
     */
    private fun scheduleLocalRecoveryReadyIfNeeded() {
        localRecoveryReadyJob?.cancel()
        localRecoveryReadyJob = null
        val localBridge = uiState.localWebBridge ?: return
        if (!uiState.isWaitingForLocalRecovery) {
            return
        }

        // Finish recovery only if the same bridge is still present after a short delay.
        localRecoveryReadyJob = viewModelScope.launch {
            delay(2_000L)
            if (uiState.isWaitingForLocalRecovery && uiState.localWebBridge?.id == localBridge.id) {
                finishSetupRecovery(foundLocalBridge = true)
            }
        }
    }

    /**
     * Both recovery jobs are cancelled first so neither can finish recovery a second time.
     */
    private fun finishSetupRecovery(foundLocalBridge: Boolean) {
        setupRecoveryJob?.cancel()
        setupRecoveryJob = null
        localRecoveryReadyJob?.cancel()
        localRecoveryReadyJob = null

        if (foundLocalBridge) {
            val localBridge = uiState.localWebBridge
            // When provisioning is needed, the phase stays WAITING_FOR_LOCAL and the provisioning
            // job sets the next phase itself. A bridge that is gone by now leads straight to
            // READY_AUTOMATIC.
            if (localBridge != null && needsAutomaticMqttProvisioning(localBridge)) {
                startAutomaticMqttProvisioning(localBridge)
                return
            }
            setWorkflowMessage("")
            setPhase(SetupPhase.READY_AUTOMATIC)
            return
        }

        // On failure, provisioning is cancelled, the session enters RETRY_REQUIRED, the BLE client
        // is told, and a search starts immediately.
        automaticProvisioningJob?.cancel()
        automaticProvisioningJob = null
        setWorkflowMessage("")
        setPhase(SetupPhase.RETRY_REQUIRED)
        bleClient.handleLocalRecoveryTimeout()
        scheduleRetryRequiredDiscoveryIfNeeded(delayMillis = 0L)
    }

    private fun validateLocalBridgeAvailability(
        bridge: DiscoveredBridge,
        openLocalAfterSuccess: Boolean,
        fallbackToOnline: Boolean,
    ) {
        // Cancelling the previous validation means only the latest request can change the phase or
        // the discovered bridge.
        localBridgeValidationJob?.cancel()
        localBridgeValidationJob = viewModelScope.launch {
            val verifiedBridge = bridgeDiscovery.verifyExistingBridge(
                bridge = bridge,
                preferredBridgeId = uiState.currentSessionBridgeId().ifBlank { null },
            )
            if (verifiedBridge != null) {
                bridgeDiscovery.replaceBridge(verifiedBridge)
                // The phase is promoted only when requested and the setup sheet is closed; a
                // verified bridge always replaces the discovered one.
                if (openLocalAfterSuccess && !uiState.showSetupSheet) {
                    setPhase(SetupPhase.READY_AUTOMATIC)
                }
                return@launch
            }

            // Cleared only when the discovered bridge still has the checked URL, so a different
            // bridge found during verification is kept.
            if (uiState.localWebBridge?.url == bridge.url) {
                bridgeDiscovery.clearBridge(refreshIfNotFound = true)
            }
            if (fallbackToOnline && !uiState.showSetupSheet) {
                setPhase(SetupPhase.READY_ONLINE)
            }
        }
    }

    private fun scheduleRetryRequiredDiscoveryIfNeeded(
        delayMillis: Long = RETRY_REQUIRED_DISCOVERY_RETRY_DELAY_MS,
    ) {
        // Skips when not in RETRY_REQUIRED, when a bridge is known, while a search is running, or
        // while a job is already pending; leaving the phase also cancels the pending job.
        if (uiState.setupPhase != SetupPhase.RETRY_REQUIRED ||
            uiState.localWebBridge != null ||
            uiState.discovery.isSearching ||
            retryRequiredDiscoveryJob?.isActive == true
        ) {
            if (uiState.setupPhase != SetupPhase.RETRY_REQUIRED) {
                retryRequiredDiscoveryJob?.cancel()
                retryRequiredDiscoveryJob = null
            }
            return
        }

        // The repeating cycle is a 30-second search, then an emission when it ends, then a
        // 2-second gap and the next search.
        retryRequiredDiscoveryJob = viewModelScope.launch {
            if (delayMillis > 0L) {
                delay(delayMillis)
            }
            // Cleared before the refresh so that a later discovery emission is not blocked by the
            // isActive check on this finishing job.
            retryRequiredDiscoveryJob = null
            // Conditions are checked again because the phase, bridge or search state may have
            // changed during the delay.
            if (uiState.setupPhase == SetupPhase.RETRY_REQUIRED &&
                uiState.localWebBridge == null &&
                !uiState.discovery.isSearching
            ) {
                bridgeDiscovery.refresh(
                    searchDurationMillis = RETRY_REQUIRED_DISCOVERY_TIMEOUT_MS,
                    preferredBridgeId = uiState.currentSessionBridgeId().ifBlank { null },
                )
            }
        }
    }

    /**
     * Runs only with a local bridge, no setup in progress and the sheet closed. It records the
     * normalized identity, fills session identity, then promotes the phase.
     */
    private fun autoAdoptDiscoveredLocalBridgeIfNeeded() {
        val localBridge = uiState.localWebBridge ?: return
        if (uiState.isSetupInProgress || uiState.showSetupSheet) {
            return
        }

        val normalizedIdentity = normalizedIdentityFor(localBridge)
        normalizedIdentity?.let(::recordBridgeIdentity)

        // Values are taken from the normalized identity first, then from the bridge, then from the
        // session; with no normalized identity, id "b1" and a blank remote URL, the bridge id
        // becomes "b1" and the session's remote URL is kept.
        val adoptedBridgeId = normalizedIdentity?.bridgeId ?: localBridge.id
        val adoptedRemoteUrl = normalizedIdentity?.remoteUrl
            ?: localBridge.remoteUrl.ifBlank { uiState.currentSessionRemoteUrl() }
        val adoptedDeviceUuid = normalizedIdentity?.deviceUuid
            ?: localBridge.deviceUuid.ifBlank { uiState.currentSessionDeviceUuid() }
        updateSessionIdentity(
            deviceUuid = adoptedDeviceUuid,
            bridgeId = adoptedBridgeId,
            remoteUrl = adoptedRemoteUrl,
        )

        when (uiState.setupPhase) {
            // Waiting is left to the recovery timers, and the ready phases are already final, so
            // only the identity update applies.
            SetupPhase.WAITING_FOR_LOCAL,
            SetupPhase.READY_AUTOMATIC,
            SetupPhase.READY_ONLINE -> return

            SetupPhase.RETRY_REQUIRED,
            SetupPhase.ONBOARDING -> {
                setPhase(
                    phase = SetupPhase.READY_AUTOMATIC,
                    deviceUuid = adoptedDeviceUuid,
                    bridgeId = adoptedBridgeId,
                    remoteUrl = adoptedRemoteUrl,
                )
            }
        }
    }

    private fun normalizedIdentityFor(bridge: DiscoveredBridge): BridgeIdentity? {
        // A blank remote URL is replaced with the cloud app URL for the bridge id; a null result
        // makes callers fall back to the saved identity or raw bridge fields.
        return BridgeIdentity.normalized(
            deviceUuid = bridge.deviceUuid,
            appUrl = bridge.remoteUrl.ifBlank { BridgeIdentity.cloudAppUrl(bridge.id) },
            bridgeId = bridge.id,
            claimCode = bridge.claimCode,
            farmMtlsReady = bridge.farmMtlsReady,
        )
    }

    /**
     * False when the bridge already reports farmMtlsReady or no identity is available; otherwise
     * provisioning is needed only when both device UUID and bridge id are non-blank.
     */
    private fun needsAutomaticMqttProvisioning(localBridge: DiscoveredBridge): Boolean {
        if (localBridge.farmMtlsReady) {
            return false
        }
        val identity = normalizedIdentityFor(localBridge) ?: uiState.bridgeIdentity ?: return false
        return identity.deviceUuid.isNotBlank() && identity.bridgeId.isNotBlank()
    }

    private fun startAutomaticMqttProvisioning(localBridge: DiscoveredBridge) {
        // Returning while a job is active keeps one provisioning run at a time, even if recovery
        // finishes again.
        if (automaticProvisioningJob?.isActive == true) {
            return
        }

        automaticProvisioningJob = viewModelScope.launch {
            val resolvedIdentity = normalizedIdentityFor(localBridge) ?: uiState.bridgeIdentity
            if (resolvedIdentity == null) {
                setWorkflowMessage("")
                setPhase(SetupPhase.READY_AUTOMATIC)
                return@launch
            }

            updateSessionIdentity(
                deviceUuid = resolvedIdentity.deviceUuid,
                bridgeId = resolvedIdentity.bridgeId,
                remoteUrl = resolvedIdentity.remoteUrl,
            )

            // Info fetched from the bridge is preferred; if the fetch returns null, it is built
            // from the resolved identity and discovery fields, with farmMtlsReady true if either
            // source reports it.
            var normalizedLocalBridge = automaticMqttProvisioningClient.fetchLocalBridgeInfo(localBridge.url)
                ?: LocalBridgeProvisioningInfo(
                    baseUrl = localBridge.url,
                    deviceUuid = resolvedIdentity.deviceUuid,
                    bridgeId = resolvedIdentity.bridgeId,
                    remoteUrl = resolvedIdentity.remoteUrl,
                    claimCode = resolvedIdentity.claimCode,
                    farmMtlsReady = resolvedIdentity.farmMtlsReady || localBridge.farmMtlsReady,
                    mqttMode = localBridge.mqttMode,
                )

            normalizedLocalBridge.toBridgeIdentity()?.let(::recordBridgeIdentity)
            // A bridge that already reports farmMtlsReady needs no bundle, so the run ends as
            // READY_AUTOMATIC with that bridge's identity.
            if (normalizedLocalBridge.farmMtlsReady) {
                setWorkflowMessage("")
                setPhase(
                    phase = SetupPhase.READY_AUTOMATIC,
                    deviceUuid = normalizedLocalBridge.deviceUuid,
                    bridgeId = normalizedLocalBridge.bridgeId,
                    remoteUrl = normalizedLocalBridge.remoteUrl,
                )
                return@launch
            }

            // Without both device UUID and bridge id no bundle can be requested, so the run ends
            // early.
            if (normalizedLocalBridge.deviceUuid.isBlank() || normalizedLocalBridge.bridgeId.isBlank()) {
                setWorkflowMessage("")
                setPhase(SetupPhase.READY_AUTOMATIC)
                return@launch
            }

            setWorkflowMessage("Securing the bridge cloud link now.")
            // The bridge's claim code wins over the identity's; when both are blank, the bridge is
            // asked to refresh before polling starts.
            var claimCode = normalizedLocalBridge.claimCode.ifBlank {
                resolvedIdentity.claimCode
            }
            if (claimCode.isBlank()) {
                automaticMqttProvisioningClient.requestClaimRefresh(normalizedLocalBridge.baseUrl)
            }

            // Poll the bridge until a claim code is available, then fetch and upload the MQTT bundle.
            repeat(AUTOMATIC_PROVISIONING_ATTEMPTS) { attempt ->
                if (attempt > 0) {
                    // Up to 8 attempts with 2 seconds between them, which gives 7 delays or 14
                    // seconds of waiting plus request time.
                    delay(AUTOMATIC_PROVISIONING_RETRY_DELAY_MS)
                }
                val refreshedLocalBridge = automaticMqttProvisioningClient
                    .fetchLocalBridgeInfo(normalizedLocalBridge.baseUrl)
                    ?: normalizedLocalBridge
                // A failed fetch keeps the last known info, and a successful one becomes the base
                // for later attempts and the upload URL.
                normalizedLocalBridge = refreshedLocalBridge

                refreshedLocalBridge.toBridgeIdentity()?.let(::recordBridgeIdentity)
                // A new non-blank claim code replaces the held one; a blank one keeps the previous
                // value.
                claimCode = refreshedLocalBridge.claimCode.ifBlank { claimCode }

                if (refreshedLocalBridge.farmMtlsReady) {
                    setWorkflowMessage("")
                    setPhase(
                        phase = SetupPhase.READY_AUTOMATIC,
                        deviceUuid = refreshedLocalBridge.deviceUuid,
                        bridgeId = refreshedLocalBridge.bridgeId,
                        remoteUrl = refreshedLocalBridge.remoteUrl,
                    )
                    return@launch
                }

                if (claimCode.isBlank()) {
                    setWorkflowMessage("Waiting for the bridge claim token before securing MQTT.")
                    automaticMqttProvisioningClient.requestClaimRefresh(normalizedLocalBridge.baseUrl)
                    // Acts as continue: this attempt ends and the loop moves on to the next delay.
                    return@repeat
                }

                when (
                    val result = automaticMqttProvisioningClient.requestProvisioningBundle(
                        bridgeId = refreshedLocalBridge.bridgeId,
                        deviceUuid = refreshedLocalBridge.deviceUuid,
                        claimCode = claimCode,
                    )
                ) {
                    is ProvisionBundleResult.Success -> {
                        setWorkflowMessage("Applying the secure MQTT certificate to the bridge.")
                        when (
                            automaticMqttProvisioningClient.uploadProvisioningPayload(
                                baseUrl = normalizedLocalBridge.baseUrl,
                                payload = result.companionProvisioningPayload,
                            )
                        ) {
                            is LocalUploadResult.Success -> {
                                // After a successful upload the bridge is expected to restart, so
                                // the session waits again with a fresh 60-second deadline and
                                // recovery discovery.
                                setWorkflowMessage("Secure MQTT is being applied. Waiting for the bridge to restart.")
                                setPhase(
                                    phase = SetupPhase.WAITING_FOR_LOCAL,
                                    deviceUuid = refreshedLocalBridge.deviceUuid,
                                    bridgeId = refreshedLocalBridge.bridgeId,
                                    remoteUrl = refreshedLocalBridge.remoteUrl,
                                    expiresAtMillis = System.currentTimeMillis() + BRIDGE_RECOVERY_TIMEOUT_MS,
                                )
                                bridgeDiscovery.beginRecoveryDiscovery(
                                    preferredBridgeId = refreshedLocalBridge.bridgeId.ifBlank { null },
                                    searchDurationMillis = BRIDGE_RECOVERY_TIMEOUT_MS,
                                )
                                scheduleSetupRecovery()
                                return@launch
                            }
                            is LocalUploadResult.Failure -> {
                                setWorkflowMessage("")
                                setPhase(SetupPhase.READY_AUTOMATIC)
                                return@launch
                            }
                        }
                    }
                    is ProvisionBundleResult.RetryableFailure -> {
                        // A retryable failure asks for a new claim and lets the loop try again,
                        // unlike Failure, which ends the run.
                        setWorkflowMessage("Waiting for the bridge claim token before securing MQTT.")
                        automaticMqttProvisioningClient.requestClaimRefresh(normalizedLocalBridge.baseUrl)
                    }
                    is ProvisionBundleResult.Failure -> {
                        setWorkflowMessage("")
                        setPhase(SetupPhase.READY_AUTOMATIC)
                        return@launch
                    }
                }
            }

            // Reached only when all attempts passed without readiness or a final result, and it
            // ends in the same READY_AUTOMATIC state as the other failure paths.
            setWorkflowMessage("")
            setPhase(SetupPhase.READY_AUTOMATIC)
        }
    }

    /**
     * Besides cancelling the jobs, this disconnects BLE and closes discovery, which
     * onAppBackground leaves open.
     */
    override fun onCleared() {
        super.onCleared()
        setupRecoveryJob?.cancel()
        localRecoveryReadyJob?.cancel()
        retryRequiredDiscoveryJob?.cancel()
        automaticProvisioningJob?.cancel()
        localBridgeValidationJob?.cancel()
        bleClient.disconnect()
        bridgeDiscovery.close()
    }

    companion object {
        /**
         * Recovery waits 60 seconds for the bridge. A manual local search lasts 8 seconds.
         * RETRY_REQUIRED searches last 30 seconds with 2 seconds between them, and provisioning
         * makes 8 attempts 2 seconds apart.
         */
        private const val BRIDGE_RECOVERY_TIMEOUT_MS = 60_000L
        private const val MANUAL_LOCAL_DISCOVERY_TIMEOUT_MS = 8_000L
        private const val RETRY_REQUIRED_DISCOVERY_RETRY_DELAY_MS = 2_000L
        private const val RETRY_REQUIRED_DISCOVERY_TIMEOUT_MS = 30_000L
        private const val AUTOMATIC_PROVISIONING_ATTEMPTS = 8
        private const val AUTOMATIC_PROVISIONING_RETRY_DELAY_MS = 2_000L
    }
}
