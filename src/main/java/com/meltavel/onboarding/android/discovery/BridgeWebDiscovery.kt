/*
 * Looks for a bridge on the local network and publishes the outcome through a state flow. A search
 * runs several tasks on the main thread at once. NSD discovery queues found services and resolves
 * them one at a time, a fallback probe polls a fixed host name, a loop restarts NSD discovery now
 * and then, and a timeout job ends the search without a bridge. Each candidate is confirmed by an
 * HTTP GET to /api/info on its host, and the first Verified result ends the search with that
 * bridge. stopDiscoveryInternal cancels all of these jobs and clears the queue and retry records,
 * and each new search and each finish calls it first.
 */
package com.meltavel.onboarding.android.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.widget.Toast
import com.meltavel.onboarding.android.data.BridgeIdentity
import com.meltavel.onboarding.android.R
import com.meltavel.onboarding.android.data.BridgeDiscoveryState
import com.meltavel.onboarding.android.data.DiscoveredBridge
import com.meltavel.onboarding.android.data.buildUrl
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Uses one NsdManager discovery listener for every search, so discovery on that listener has to be
 * stopped, and the stop reported, before it can be started again.
 */
class BridgeWebDiscovery(
    private val context: Context,
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    /**
     * SupervisorJob keeps one failing child from cancelling the others. Main.immediate runs a
     * launch at once when the caller is already on the main thread. close cancels this scope.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Services that have been found but not yet resolved, handled in order. Only one is resolved
     * or verified at a time, and that one is tracked in currentService.
     */
    private val queuedServices = ArrayDeque<NsdServiceInfo>()
    /**
     * Keyed by serviceKey. A job here puts a service back in the queue after
     * VERIFICATION_RETRY_DELAY_MS, and the matching count caps how often that can happen.
     */
    private val verificationRetryJobs = mutableMapOf<String, Job>()
    private val verificationRetryCounts = mutableMapOf<String, Int>()

    /**
     * True from a discoverServices call that did not throw until stopNsdDiscovery runs or a start
     * failure is reported. stopNsdDiscovery does nothing while it is false.
     */
    private var discoveryActive = false
    private var suppressNextDiscoveryStopped = false
    /**
     * Trimmed and upper-cased, or null for none. The fallback probe and each verification copy it
     * when they begin, so a later change only affects work started after it.
     */
    private var expectedBridgeId: String? = null
    private var delayedStartJob: Job? = null
    private var discoveryTimeoutJob: Job? = null
    private var fallbackProbeJob: Job? = null
    private var nsdRestartJob: Job? = null
    private var verifyJob: Job? = null
    /**
     * The service being resolved or verified. While it is non-null no other resolve starts.
     * Resolve callbacks compare it by identity to drop answers that belong to a dropped resolve.
     */
    private var currentService: NsdServiceInfo? = null
    /**
     * Set by refresh. finishWithoutBridge shows the toast once and clears it. Finding a bridge,
     * stop and beginRecoveryDiscovery also clear it.
     */
    private var notifyWhenNotFound = false

    private val _state = MutableStateFlow(BridgeDiscoveryState())
    val state: StateFlow<BridgeDiscoveryState> = _state.asStateFlow()

    private var multicastLock: WifiManager.MulticastLock? = null

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {
            // Updates the state flow directly, without moving to the main thread, because
            // MutableStateFlow.update is safe to call from any thread.
            _state.update { it.copy(isSearching = true) }
        }

        // NsdManager calls back on its own thread, so each callback that touches the queue, the
        // busy flag or the discovery flags moves to the main thread, where the coroutines use them.
        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            mainScope.launch {
                // A service reported after the search ended is dropped instead of being queued.
                if (!state.value.isSearching) {
                    return@launch
                }
                queuedServices += serviceInfo
                resolveNextServiceIfNeeded()
            }
        }

        // Lost services are not taken out of the queue. Their resolve or verification decides
        // whether they count.
        override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

        override fun onDiscoveryStopped(serviceType: String) {
            mainScope.launch {
                // This consumes the single suppression that an intentional stop set, so only that
                // stop is ignored and later real stops are handled normally.
                if (suppressNextDiscoveryStopped) {
                    suppressNextDiscoveryStopped = false
                    // NsdManager refuses to start with a listener until its stop is reported, so a
                    // search that is still running starts its discovery now.
                    if (!discoveryActive && discoveryTimeoutJob != null) restartNsdDiscovery()
                    return@launch
                }
                // Reached only for a stop this class did not request. It ends the search unless a
                // bridge is already known.
                if (state.value.bridge == null) {
                    _state.update {
                        it.copy(isSearching = false, hasResolvedInitialState = true)
                    }
                }
            }
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            // Only the flag is cleared. The fallback probe, the restart loop and the timeout keep
            // the search going.
            mainScope.launch { discoveryActive = false }
        }

        // A failed intentional stop is treated like a completed one. Any other failed stop ends
        // the search without a bridge.
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            mainScope.launch {
                if (suppressNextDiscoveryStopped) {
                    suppressNextDiscoveryStopped = false
                    discoveryActive = false
                    if (discoveryTimeoutJob != null) restartNsdDiscovery()
                } else {
                    finishWithoutBridge()
                }
            }
        }
    }

    /**
     * The target id is replaced even when a search is already running or a bridge is known. A new
     * search with the 6 s startup timeout begins only when the instance is idle.
     */
    fun start(targetBridgeId: String? = null) {
        expectedBridgeId = normalizeBridgeId(targetBridgeId)
        if (state.value.bridge == null && !state.value.isSearching) {
            beginDiscovery(STARTUP_DISCOVERY_TIMEOUT_MS)
        }
    }

    /**
     * Unless force is true, this returns early while a bridge is known or a search runs, but it
     * still overwrites expectedBridgeId first. With a positive delay the start becomes a job,
     * which a later refresh or any stop cancels.
     */
    fun refresh(
        delayMillis: Long = 0L,
        searchDurationMillis: Long = STARTUP_DISCOVERY_TIMEOUT_MS,
        preferredBridgeId: String? = null,
        force: Boolean = false,
        notifyIfNotFound: Boolean = false,
    ) {
        expectedBridgeId = normalizeBridgeId(preferredBridgeId)
        if (!force && (state.value.bridge != null || state.value.isSearching)) {
            return
        }

        delayedStartJob?.cancel()
        notifyWhenNotFound = notifyIfNotFound

        if (delayMillis <= 0L) {
            beginDiscovery(searchDurationMillis)
        } else {
            delayedStartJob = mainScope.launch { refreshAfterDelay(delayMillis, searchDurationMillis) }
        }
    }

    fun clearBridge(
        hasResolvedInitialState: Boolean = state.value.hasResolvedInitialState,
        refreshIfNotFound: Boolean = false,
    ) {
        // With the default argument the current hasResolvedInitialState is kept. This does not
        // stop a running search.
        _state.update { it.copy(bridge = null, hasResolvedInitialState = hasResolvedInitialState) }
        // The bridge that no longer answers is searched for again.
        if (refreshIfNotFound) {
            // When a search is already running, refresh returns early, so the running search
            // continues, now with this target id.
            refresh(preferredBridgeId = expectedBridgeId)
        }
    }

    /**
     * Marks the search as finished without cancelling its jobs. The fallback probe and restart
     * loop check isSearching and end at their next check.
     */
    fun replaceBridge(bridge: DiscoveredBridge) {
        _state.update {
            it.copy(bridge = bridge, isSearching = false, hasResolvedInitialState = true)
        }
    }

    /**
     * Does not touch state. Verified returns the updated bridge, NoMatch returns null at once, and
     * Retryable waits 400 ms before the next attempt but not after the last one. With the defaults
     * (2 attempts, 1.5 s applied to both connect and read) the worst case is roughly 3 s + 0.4 s +
     * 3 s.
     */
    suspend fun verifyExistingBridge(
        bridge: DiscoveredBridge,
        preferredBridgeId: String? = null,
        attempts: Int = CURRENT_BRIDGE_VERIFY_ATTEMPTS,
        timeoutMillis: Long = CURRENT_BRIDGE_VERIFY_TIMEOUT_MS,
    ): DiscoveredBridge? {
        val targetId = normalizeBridgeId(preferredBridgeId)
        // Zero or a negative count still makes one attempt. The delay check then fails, so nothing
        // waits afterwards.
        repeat(attempts.coerceAtLeast(1)) { attemptIndex ->
            when (val result = verifyBridge(bridge, targetId, timeoutMillis)) {
                is BridgeVerificationResult.Verified -> return result.bridge
                BridgeVerificationResult.NoMatch -> return null
                BridgeVerificationResult.Retryable -> {
                    if (attemptIndex < attempts - 1) {
                        delay(CURRENT_BRIDGE_VERIFY_RETRY_DELAY_MS)
                    }
                }
            }
        }

        return null
    }

    fun stop() {
        // Cleared first so that stopping produces no "not found" toast. A bridge that is already
        // known is kept.
        notifyWhenNotFound = false
        stopDiscoveryInternal()
        _state.update { it.copy(isSearching = false) }
    }

    fun close() {
        stopDiscoveryInternal()
        // After this, every launch on mainScope is cancelled at once, so the instance cannot
        // search again.
        mainScope.coroutineContext[Job]?.cancel()
    }

    /**
     * Unlike refresh, this always starts, even if a bridge is known or a search is running. It
     * clears the bridge and marks the initial state as unresolved, and the default search lasts 60
     * s.
     */
    fun beginRecoveryDiscovery(
        preferredBridgeId: String? = null,
        searchDurationMillis: Long = RECOVERY_DISCOVERY_TIMEOUT_MS,
    ) {
        expectedBridgeId = normalizeBridgeId(preferredBridgeId)
        notifyWhenNotFound = false
        clearBridge()
        _state.update { it.copy(hasResolvedInitialState = false) }
        beginDiscovery(searchDurationMillis)
    }

    /**
     * Clears the bridge and sets isSearching before launching the jobs, because their loops stop
     * as soon as either of these says the search is over.
     */
    private fun beginDiscovery(timeoutMillis: Long) {
        stopDiscoveryInternal()
        queuedServices.clear()
        _state.update { it.copy(bridge = null, isSearching = true) }
        acquireMulticastLock()

        try {
            // If an earlier stop is still pending, this call can be refused. The catch then clears
            // the flag, and onDiscoveryStopped restarts discovery because discoveryTimeoutJob is
            // set by then.
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            discoveryActive = true
        } catch (_: Exception) {
            discoveryActive = false
        }

        // These start even when NSD failed to start, so the fallback host is still probed and the
        // search still times out.
        startFallbackProbe(timeoutMillis)
        startNsdRestartLoop(timeoutMillis)
        discoveryTimeoutJob = mainScope.launch { finishAfterTimeout(timeoutMillis) }
    }

    /**
     * Leaves the state flow alone, and callers set it afterwards. When this runs inside verifyJob
     * or fallbackProbeJob, that job cancels itself, but the caller's following non-suspending
     * steps still run.
     */
    private fun stopDiscoveryInternal() {
        discoveryTimeoutJob?.cancel()
        discoveryTimeoutJob = null
        delayedStartJob?.cancel()
        delayedStartJob = null
        fallbackProbeJob?.cancel()
        fallbackProbeJob = null
        nsdRestartJob?.cancel()
        nsdRestartJob = null
        verifyJob?.cancel()
        verifyJob = null
        currentService = null
        queuedServices.clear()
        verificationRetryJobs.values.forEach { it.cancel() }
        verificationRetryJobs.clear()
        verificationRetryCounts.clear()

        stopNsdDiscovery()
        releaseMulticastLock()
    }

    private fun stopNsdDiscovery() {
        if (!discoveryActive) return
        // Stopping discovery on purpose still triggers onDiscoveryStopped. This flag makes that
        // callback skip the "no bridge found" state, so its late arrival cannot end a search that
        // carries on through a restart or was begun after the stop.
        suppressNextDiscoveryStopped = true
        runCatching { nsdManager.stopServiceDiscovery(discoveryListener) }
        discoveryActive = false
    }

    /**
     * Drops the resolve in progress and any pending retries, because the new discovery will report
     * the services again. Clearing currentService makes late resolve callbacks fail their identity
     * check.
     */
    private fun restartNsdDiscovery() {
        verifyJob?.cancel()
        verifyJob = null
        currentService = null
        queuedServices.clear()
        verificationRetryJobs.values.forEach { it.cancel() }
        verificationRetryJobs.clear()
        verificationRetryCounts.clear()
        // While the stop is pending the start below is refused, and the stop's callback starts
        // discovery instead.
        stopNsdDiscovery()
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            discoveryActive = true
        } catch (_: Exception) {
            discoveryActive = false
        }
    }

    /**
     * Reached from the timeout job or from a stop failure that was not requested.
     */
    private fun finishWithoutBridge() {
        stopDiscoveryInternal()
        _state.update { it.copy(isSearching = false, hasResolvedInitialState = true) }
        if (notifyWhenNotFound) {
            notifyWhenNotFound = false
            Toast.makeText(context, R.string.bridge_web_local_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The flag is cleared before the stop so that no toast can follow a success.
     */
    private fun finishWithBridge(bridge: DiscoveredBridge) {
        notifyWhenNotFound = false
        stopDiscoveryInternal()
        _state.update {
            it.copy(bridge = bridge, isSearching = false, hasResolvedInitialState = true)
        }
    }

    private fun moveToNextService() {
        currentService = null
        resolveNextServiceIfNeeded()
    }

    /**
     * Serialises resolves. A second service waits in the queue until moveToNextService clears
     * currentService.
     */
    private fun resolveNextServiceIfNeeded() {
        if (currentService != null || queuedServices.isEmpty()) {
            return
        }

        val service = queuedServices.removeFirst()
        currentService = service

        try {
            nsdManager.resolveService(
                service,
                object : NsdManager.ResolveListener {
                    // A late answer to a resolve that a restart or stop has dropped is ignored, so it
                    // does not clear the busy flag of a newer resolve.
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        mainScope.launch { if (currentService === service) moveToNextService() }
                    }

                    override fun onServiceResolved(resolvedServiceInfo: NsdServiceInfo) {
                        mainScope.launch { if (currentService === service) verifyResolvedService(resolvedServiceInfo) }
                    }
                },
            )
        } catch (_: Throwable) {
            // If resolveService throws, that service is skipped so the rest of the queue still
            // moves on.
            moveToNextService()
        }
    }

    /**
     * Builds one candidate for each usable host address and checks them in order. currentService
     * stays set while the check runs, so the next service is resolved only after a NoMatch, a
     * retry or a give-up.
     */
    private fun verifyResolvedService(serviceInfo: NsdServiceInfo) {
        val candidates = bridgesFromService(serviceInfo)
        if (candidates.isEmpty()) {
            moveToNextService()
            return
        }

        val serviceKey = serviceKey(serviceInfo)
        // Copied now so that a target changed during the HTTP calls does not affect this check.
        val targetBridgeId = expectedBridgeId
        verifyJob?.cancel()
        verifyJob = mainScope.launch {
            when (val result = verifyBridges(candidates, targetBridgeId)) {
                is BridgeVerificationResult.Verified -> {
                    verificationRetryJobs.remove(serviceKey)?.cancel()
                    verificationRetryCounts.remove(serviceKey)
                    finishWithBridge(result.bridge)
                }

                BridgeVerificationResult.Retryable -> retryResolvedService(serviceInfo, serviceKey)

                BridgeVerificationResult.NoMatch -> {
                    verificationRetryJobs.remove(serviceKey)?.cancel()
                    verificationRetryCounts.remove(serviceKey)
                    moveToNextService()
                }
            }
        }
    }

    /**
     * Frees the resolve slot first, so queued services go ahead while this one waits. Each
     * Retryable result adds one to the count. The ninth exceeds VERIFICATION_RETRY_LIMIT (8) and
     * drops the service, so it is queued again at most 8 times, 2 s apart.
     */
    private fun retryResolvedService(
        serviceInfo: NsdServiceInfo,
        serviceKey: String,
    ) {
        currentService = null
        val retryCount = (verificationRetryCounts[serviceKey] ?: 0) + 1
        verificationRetryCounts[serviceKey] = retryCount
        if (retryCount > VERIFICATION_RETRY_LIMIT) {
            verificationRetryJobs.remove(serviceKey)?.cancel()
            verificationRetryCounts.remove(serviceKey)
            moveToNextService()
            return
        }

        verificationRetryJobs.remove(serviceKey)?.cancel()
        verificationRetryJobs[serviceKey] = mainScope.launch {
            delay(VERIFICATION_RETRY_DELAY_MS)
            // The service goes back into the queue only if the search is still running without a
            // bridge.
            if (state.value.bridge == null && state.value.isSearching) {
                queuedServices += serviceInfo
                resolveNextServiceIfNeeded()
            }
        }
        resolveNextServiceIfNeeded()
    }

    /**
     * Reads the path, model and id TXT attributes. Every host candidate gets the same id, name and
     * model and differs only in URL. Without an id attribute the host string serves as the id, and
     * a path attribute of "setup" becomes "/setup".
     */
    private fun bridgesFromService(serviceInfo: NsdServiceInfo): List<DiscoveredBridge> {
        val attributes = serviceInfo.attributes
        val path = normalizePath(decodeAttribute(attributes["path"]) ?: "/")
        val bridgeModel =
            decodeAttribute(attributes["model"])
                ?: context.getString(R.string.bridge_web_default_model)
        val serviceName = serviceInfo.serviceName.trim()
        val hosts = hostCandidates(serviceInfo.host)

        if (hosts.isEmpty()) {
            return emptyList()
        }

        return hosts.map { host ->
            DiscoveredBridge(
                id = decodeAttribute(attributes["id"]) ?: host,
                name = serviceName.ifBlank { bridgeModel },
                model = bridgeModel,
                url = buildUrl(host, serviceInfo.port, path),
            )
        }
    }

    /**
     * Checks the candidates one after another, and the first Verified result wins. Otherwise any
     * Retryable outranks NoMatch. For example, [NoMatch, Retryable] gives Retryable, and an empty
     * list gives NoMatch.
     */
    private suspend fun verifyBridges(
        bridges: List<DiscoveredBridge>,
        expectedBridgeId: String?,
    ): BridgeVerificationResult {
        var sawRetryable = false
        bridges.forEach { bridge ->
            when (val result = verifyBridge(bridge, expectedBridgeId)) {
                is BridgeVerificationResult.Verified -> return result
                BridgeVerificationResult.Retryable -> sawRetryable = true
                BridgeVerificationResult.NoMatch -> Unit
            }
        }

        return if (sawRetryable) {
            BridgeVerificationResult.Retryable
        } else {
            BridgeVerificationResult.NoMatch
        }
    }

    /**
     * A missing answer (network error, non-2xx status or bad JSON) counts as Retryable. NoMatch
     * needs both a target id and a non-blank id from the bridge that differs from it, so a bridge
     * that reports no id passes.
     */
    private suspend fun verifyBridge(
        bridge: DiscoveredBridge,
        expectedBridgeId: String?,
        requestTimeoutMillis: Long = REQUEST_TIMEOUT_MS,
    ): BridgeVerificationResult {
        val info = withContext(Dispatchers.IO) { requestBridgeInfo(bridge, requestTimeoutMillis) }
            ?: return BridgeVerificationResult.Retryable
        if (
            expectedBridgeId != null &&
            info.bridgeId.isNotBlank() &&
            !info.bridgeId.equals(expectedBridgeId, ignoreCase = true)
        ) {
            return BridgeVerificationResult.NoMatch
        }

        // Keeps the candidate's host and port and swaps in the path the bridge reports. URL.port
        // is -1 when the URL has no port, so the scheme's default port is used. For example, a
        // candidate at port 8080 with a reported path of "/ui" keeps 8080.
        val resolvedUrl = if (info.path.isNotBlank()) {
            val current = URL(bridge.url)
            buildUrl(
                host = current.host,
                port = current.port.takeIf { it > 0 } ?: current.defaultPort,
                path = info.path,
            )
        } else {
            bridge.url
        }

        return BridgeVerificationResult.Verified(
            bridge.copy(
                id = info.bridgeId.ifBlank { bridge.id },
                model = info.model.ifBlank { bridge.model },
                url = resolvedUrl,
                deviceUuid = info.deviceUuid,
                remoteUrl = info.remoteUrl,
                claimCode = info.claimCode,
                farmMtlsReady = info.farmMtlsReady,
                mqttMode = info.mqttMode,
            ),
        )
    }

    // Asks the bridge for its identity; any failure yields null, which callers treat as retryable.
    private suspend fun fetchBridgeInfo(
        bridge: DiscoveredBridge,
        requestTimeoutMillis: Long = REQUEST_TIMEOUT_MS,
    ): BridgeInfoResponse? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(URL(bridge.url), "/api/info").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = requestTimeoutMillis.toInt()
                connection.readTimeout = requestTimeoutMillis.toInt()
                connection.requestMethod = "GET"
                if (connection.responseCode !in 200..299) {
                    null
                } else {
                    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    BridgeInfoResponse(
                        bridgeId = json.optString("bridgeId"),
                        model = json.optString("model"),
                        path = json.optString("path"),
                        deviceUuid = json.optString("deviceUuid"),
                        remoteUrl = json.optString("remoteUrl"),
                        claimCode = json.optString("claimCode"),
                        farmMtlsReady = json.optBoolean("farmMtlsReady"),
                        mqttMode = json.optString("mqttMode"),
                    )
                }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    private suspend fun finishAfterTimeout(timeoutMillis: Long) {
        // Runs for the full duration only if nothing ends the search earlier. Any finish or new
        // search cancels this job through stopDiscoveryInternal.
        delay(timeoutMillis)
        finishWithoutBridge()
    }

    private suspend fun refreshAfterDelay(delayMillis: Long, timeoutMillis: Long) {
        delay(delayMillis)
        beginDiscovery(timeoutMillis)
    }

    /**
     * A blocking call, which verifyBridge runs on Dispatchers.IO. It asks /api/info on the
     * candidate's host and port, ignoring the candidate's path, and applies the timeout to the
     * connect and to the read separately.
     */
    private fun requestBridgeInfo(
        bridge: DiscoveredBridge,
        timeoutMillis: Long
    ): BridgeInfoResponse? {
        val targetUrl = URL(bridge.url)
        val infoUrl = buildUrl(
            targetUrl.host,
            if (targetUrl.port > 0) targetUrl.port else targetUrl.defaultPort,
            "/api/info"
        )

        val connection = (URL(infoUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMillis.toInt()
            readTimeout = timeoutMillis.toInt()
            requestMethod = "GET"
            useCaches = false
        }

        return try {
            if (connection.responseCode !in 200..299) return null
            val payload = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(payload)
            // Fields the bridge leaves out become "". A missing path becomes "/", and device id
            // and claim code that BridgeIdentity rejects as null also become "".
            BridgeInfoResponse(
                json.optString("bridge_id").trim(),
                json.optString("model").trim(),
                normalizePath(json.optString("path", "/").trim()),
                BridgeIdentity.normalizedDeviceUuid(json.optString("device_id")).orEmpty(),
                json.optString("remote_url").trim(),
                BridgeIdentity.normalizedClaimCode(json.optString("claim_code")).orEmpty(),
                json.optBoolean("farm_mtls_ready", false),
                json.optString("mqtt_mode").trim()
            )
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The deadline uses the wall clock. The first probe comes after 600 ms, and NoMatch or
     * Retryable waits 2 s before the next one. Each round can also spend up to the request timeout
     * on connect and read, so only a few probes fit into the 6 s startup search.
     */
    private suspend fun runFallbackProbe(timeoutMillis: Long, expectedBridgeId: String?) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        delay(FALLBACK_HOST_INITIAL_DELAY_MS)
        while (state.value.bridge == null && state.value.isSearching && System.currentTimeMillis() < deadline) {
            when (val result = verifyBridge(fallbackBridge(), expectedBridgeId)) {
                is BridgeVerificationResult.Verified -> {
                    // Checked again because NSD may have found a bridge, or the search may have
                    // ended, while the request was suspended.
                    if (state.value.bridge == null && state.value.isSearching) {
                        finishWithBridge(result.bridge)
                    }
                    return
                }
                BridgeVerificationResult.NoMatch,
                BridgeVerificationResult.Retryable -> delay(FALLBACK_HOST_RETRY_DELAY_MS)
            }
        }
    }

    /**
     * With a 60 s search, restarts happen at about 8, 16, 24, 32, 40, 48 and 56 s. At 56 s the
     * next one would fall at 64 s, past the deadline, so the loop ends after seven restarts.
     */
    private suspend fun runNsdRestartLoop(timeoutMillis: Long) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        // Only wait for another restart if it still falls before the deadline.
        while (
            state.value.bridge == null &&
            state.value.isSearching &&
            System.currentTimeMillis() + NSD_RESTART_INTERVAL_MS < deadline
        ) {
            delay(NSD_RESTART_INTERVAL_MS)
            if (state.value.bridge == null && state.value.isSearching) {
                restartNsdDiscovery()
            }
        }
    }

    private fun startFallbackProbe(timeoutMillis: Long) {
        fallbackProbeJob?.cancel()
        // The target is copied at search start, so the probe keeps the target id it began with.
        val targetBridgeId = expectedBridgeId
        fallbackProbeJob = mainScope.launch { runFallbackProbe(timeoutMillis, targetBridgeId) }
    }

    private fun startNsdRestartLoop(timeoutMillis: Long) {
        nsdRestartJob?.cancel()
        // Searches no longer than one interval get no restarts, for example the 6 s startup
        // search.
        if (timeoutMillis <= NSD_RESTART_INTERVAL_MS) {
            return
        }

        nsdRestartJob = mainScope.launch { runNsdRestartLoop(timeoutMillis) }
    }

    /**
     * Probed on port 80 at the root path. The host name stands in as the id until verifyBridge
     * replaces it with a non-blank id that the bridge reports.
     */
    private fun fallbackBridge(): DiscoveredBridge {
        val model = context.getString(R.string.bridge_web_default_model)
        return DiscoveredBridge(
            id = DEFAULT_BRIDGE_HOST,
            name = model,
            model = model,
            url = buildUrl(DEFAULT_BRIDGE_HOST, 80, "/"),
        )
    }

    /**
     * The order is the IPv4 literal, then the host name and canonical name, then a non-link-local
     * IPv6 literal without its zone. distinct keeps the first copy, so an IPv4 address whose host
     * name is that same literal gives one entry. Link-local IPv6 is left out of both the literal
     * and the name branches.
     */
    private fun hostCandidates(address: InetAddress?): List<String> {
        if (address == null) {
            return emptyList()
        }
        val addresses = mutableListOf<String>()
        val isIpv4 = address is Inet4Address

        if (isIpv4) {
            address.hostAddress?.trim()?.takeIf { it.isNotBlank() }?.let(addresses::add)
        }

        normalizedHostName(address.hostName)?.let(addresses::add)
        normalizedHostName(address.canonicalHostName)?.let(addresses::add)

        if (!isIpv4 && !address.isLinkLocalAddress) {
            address.hostAddress
                ?.substringBefore('%')
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let(addresses::add)
        }

        return addresses.distinct()
    }

    /**
     * "bridge.local." becomes "bridge.local". "fe80::1%wlan0" loses its zone, is recognised as
     * link-local and gives null.
     */
    private fun normalizedHostName(value: String?): String? {
        val normalized = value
            ?.trim()
            ?.trimEnd('.')
            ?.takeIf { it.isNotBlank() }
            ?: return null

        val withoutZone = normalized.substringBefore('%')
        return withoutZone.takeIf { it.isNotBlank() && !isNumericLinkLocalIpv6(it) }
    }

    private fun isNumericLinkLocalIpv6(value: String): Boolean =
        value.contains(':') && value.lowercase(Locale.US).startsWith("fe80:")

    /**
     * Holds the Wi-Fi multicast lock that mDNS traffic needs. Because it is not reference counted,
     * one release frees it. Without a WifiManager there is no lock, and a failed acquire leaves
     * the object stored but not held.
     */
    private fun acquireMulticastLock() {
        val existing = multicastLock
        if (existing != null && existing.isHeld) {
            return
        }
        multicastLock = wifiManager?.createMulticastLock(MULTICAST_LOCK_TAG)?.apply {
            setReferenceCounted(false)
            runCatching { acquire() }
        }
    }

    private fun releaseMulticastLock() {
        multicastLock?.takeIf { it.isHeld }?.let {
            runCatching { it.release() }
        }
        // Cleared even when the lock was not held, so the next acquire creates a fresh one.
        multicastLock = null
    }

    /**
     * Decodes a TXT value as UTF-8. An absent or blank value gives null, which lets callers fall
     * back with ?:.
     */
    private fun decodeAttribute(value: ByteArray?): String? =
        value?.toString(Charsets.UTF_8)
            ?.trim()
            ?.takeIf { it.isNotBlank() }

    /**
     * "" becomes "/" and "api" becomes "/api". A value that already starts with "/" is only
     * trimmed.
     */
    private fun normalizePath(rawValue: String): String {
        val trimmed = rawValue.trim()
        if (trimmed.isEmpty()) {
            return "/"
        }
        return if (trimmed.startsWith("/")) {
            trimmed
        } else {
            "/$trimmed"
        }
    }

    /**
     * " ab12 " becomes "AB12", and blank input becomes null, meaning no target.
     */
    private fun normalizeBridgeId(value: String?): String? =
        value
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.uppercase(Locale.US)

    private fun serviceKey(serviceInfo: NsdServiceInfo): String =
        listOf(
            serviceInfo.serviceName,
            serviceInfo.serviceType,
            hostCandidates(serviceInfo.host).joinToString(","),
            serviceInfo.port.toString(),
        ).joinToString("|")

    /**
     * String fields hold "" rather than null when the bridge leaves a value out.
     */
    private data class BridgeInfoResponse(
        val bridgeId: String,
        val model: String,
        val path: String,
        val deviceUuid: String,
        val remoteUrl: String,
        val claimCode: String,
        val farmMtlsReady: Boolean,
        val mqttMode: String,
    )

    /**
     * Verified carries the candidate merged with the bridge's answer. NoMatch means the bridge
     * answered with a different id, and Retryable means no usable answer arrived.
     */
    private sealed interface BridgeVerificationResult {
        data class Verified(val bridge: DiscoveredBridge) : BridgeVerificationResult
        data object NoMatch : BridgeVerificationResult
        data object Retryable : BridgeVerificationResult
    }

    /**
     * All durations here are in milliseconds.
     */
    companion object {
        private const val SERVICE_TYPE = "_meltavel._tcp."
        private const val MULTICAST_LOCK_TAG = "MeltaVelBridgeDiscovery"
        private const val DEFAULT_BRIDGE_HOST = "farm-mesh.local"
        private const val STARTUP_DISCOVERY_TIMEOUT_MS = 6_000L
        private const val RECOVERY_DISCOVERY_TIMEOUT_MS = 60_000L
        private const val REQUEST_TIMEOUT_MS = 3_000L
        private const val CURRENT_BRIDGE_VERIFY_TIMEOUT_MS = 1_500L
        private const val CURRENT_BRIDGE_VERIFY_ATTEMPTS = 2
        private const val CURRENT_BRIDGE_VERIFY_RETRY_DELAY_MS = 400L
        private const val VERIFICATION_RETRY_DELAY_MS = 2_000L
        private const val VERIFICATION_RETRY_LIMIT = 8
        private const val FALLBACK_HOST_INITIAL_DELAY_MS = 600L
        private const val FALLBACK_HOST_RETRY_DELAY_MS = 2_000L
        private const val NSD_RESTART_INTERVAL_MS = 8_000L
    }

}
