/*
 * Sets up a bridge's Wi-Fi over Bluetooth LE. It scans for peripherals that advertise one service,
 * connects over GATT, finds the RX and TX characteristics, enables notifications on TX, and then
 * exchanges JSON commands that each end in a newline. Outgoing commands are cut into 20-byte
 * chunks and written to RX one at a time, and each write-completed callback starts the next chunk.
 * Replies arrive as TX notifications and are rejoined into lines, which are parsed into status,
 * identity and set_wifi results. Every result is folded into one immutable BleUiState in a
 * StateFlow, together with a capped log. The order connect, discover services, enable
 * notifications, then send is required, because sendCommand refuses to send until ready is set.
 */
package com.meltavel.onboarding.android.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import com.meltavel.onboarding.android.R
import com.meltavel.onboarding.android.data.BleUiState
import com.meltavel.onboarding.android.data.BridgeIdentity
import com.meltavel.onboarding.android.data.DeviceRow
import com.meltavel.onboarding.android.data.ProvisionStatus

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

/**
 * Each instance owns at most one GATT link at a time, tracked by currentGatt and currentDeviceId.
 * The public calls and the GATT callbacks share the link fields, the write queue and the receive
 * buffers.
 */
class BleProvisioningClient(private val context: Context) {
    companion object {
        /**
         * The scan filters on SERVICE_UUID. The app writes to RX and receives notifications from
         * TX.
         */
        private val SERVICE_UUID: UUID = UUID.fromString("9c1d0001-2a90-4b73-9053-cf4a7c9ea201")
        private val RX_UUID: UUID = UUID.fromString("9c1d0002-2a90-4b73-9053-cf4a7c9ea201")
        private val TX_UUID: UUID = UUID.fromString("9c1d0003-2a90-4b73-9053-cf4a7c9ea201")

        /**
         * Each payload is split into pieces of at most this many bytes, so a 45-byte command goes
         * out as writes of 20, 20 and 5 bytes.
         */
        private const val CHUNK_SIZE = 20
        /**
         * scanStopRunnable ends a scan this many milliseconds after startScan unless it is stopped
         * sooner.
         */
        private const val SCAN_TIMEOUT_MS = 12_000L
        /**
         * log keeps only this many entries, with the newest first.
         */
        private const val MAX_LOG_LINES = 80

        /** The string id of [signalLabel]'s label, for callers that resolve it themselves. */
        fun signalLabelRes(rssi: Int): Int {
            // Thresholds are checked from strongest down and the first match wins, so -65 gives
            // good, exactly -80 gives fair, and -81 gives weak.
            return when {
                rssi >= -60 -> R.string.signal_strong
                rssi >= -70 -> R.string.signal_good
                rssi >= -80 -> R.string.signal_fair
                else -> R.string.signal_weak
            }
        }
    }

    /**
     * The adapter is read from this manager again on each use, so whether it is present and
     * enabled is checked at call time.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Runs the scan timeout, and is passed to connectGatt so that GATT callbacks arrive on the
     * main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The state starts not ready and not scanning, with empty lists and a disconnected status.
     * init then fills in the Bluetooth fields from the adapter.
     */
    private val _state = MutableStateFlow(
        BleUiState(
            devices = emptyList(),
            logs = emptyList(),
            bluetoothStatus = context.getString(R.string.bluetooth_starting),
            bluetoothEnabled = false,
            scanActive = false,
            connectionStatus = context.getString(R.string.connection_disconnected),
            bannerMessage = context.getString(R.string.banner_steps),
            ssidInput = "",
            passwordInput = "",
            status = ProvisionStatus(),
            bridgeConfigured = false,
            bridgeHandoverMessage = "",
            handoverDeviceId = null,
            configureInFlightDeviceId = null,
            selectedDeviceId = null,
            ready = false,
            observedBridgeIdentity = null,
        )
    )
    /**
     * A read-only view for observers. Every change goes through updateState.
     */
    val state: StateFlow<BleUiState> = _state.asStateFlow()

    /**
     * Maps a scan row's address back to its BluetoothDevice for configureSelected. It is cleared
     * at the start of each scan.
     */
    private val peripheralsById = mutableMapOf<String, BluetoothDevice>()

    /**
     * connectTo sets both fields when it starts an attempt, and onConnectionStateChange sets them
     * again on connect. clearActiveLinkState resets both to null.
     */
    private var currentGatt: BluetoothGatt? = null
    private var currentDeviceId: String? = null
    /**
     * The device whose set_wifi waits for the link to become ready. It is null when nothing is
     * waiting, and onDescriptorWrite reads it.
     */
    private var pendingConfigureDeviceId: String? = null

    /**
     * Both are found in onServicesDiscovered and must be non-null before notifications are
     * enabled. sendCommand and drainWriteQueue need rxCharacteristic.
     */
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Holds the chunks still to be written. writeInFlight marks the single write that is currently
     * outstanding.
     */
    private val writeQueue = ArrayDeque<ByteArray>()
    private var writeInFlight = false
    /**
     * The pending flag is set when set_wifi has been queued. It turns into the completed flag once
     * a successful write leaves the queue empty, and handleDisconnectedGatt reads the completed
     * flag to infer a handover.
     */
    private var wifiConfigWritePending = false
    private var wifiConfigWriteCompleted = false
    /**
     * The characters of the line being received so far, and the trailing bytes of a UTF-8
     * character that a notification boundary split.
     */
    private var rxLineBuffer = StringBuilder()
    private var rxPendingBytes = ByteArray(0)

    /**
     * A single Runnable instance, so that mainHandler can remove the same object it posted.
     */
    private val scanStopRunnable = Runnable { stopScan() }

    /**
     * Each result replaces any earlier row with the same address, so a device seen many times
     * appears once, with its latest RSSI.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val address = device.address ?: return
            val defaultDeviceName = context.getString(R.string.device_default_name)
            // Takes the first non-blank candidate: the device name, then the advertised name, then
            // the default name, trimmed.
            val name = listOf(device.name, result.scanRecord?.deviceName, defaultDeviceName)
                .firstOrNull { !it.isNullOrBlank() }
                ?.trim()
                .orEmpty()
                .ifBlank { defaultDeviceName }

            peripheralsById[address] = device
            val row = DeviceRow(id = address, name = name, rssi = result.rssi)

            // Rows are sorted strongest first, so readings of -50, -72 and -64 are listed as -50,
            // -64, -72.
            updateState { previous ->
                val replaced = previous.devices.filterNot { it.id == address } + row
                previous.copy(devices = replaced.sortedByDescending { it.rssi })
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing scanActive here makes a later stopScan return early for this failed scan.
            updateState { it.copy(scanActive = false, bannerMessage = context.getString(R.string.bluetooth_unavailable)) }
            log("Scan failed: $errorCode")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only the connected and disconnected states are handled, and every other newState is
            // ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                currentGatt = gatt
                currentDeviceId = gatt.device.address
                updateState {
                    it.copy(
                        connectionStatus = context.getString(R.string.connection_discovering_services),
                        bannerMessage = context.getString(R.string.connection_discovering_services),
                    )
                }
                log(context.getString(R.string.connection_discovering_services))
                // Without the connect permission, discovery never starts, so the link stays
                // connected but never becomes ready.
                if (hasConnectPermission()) {
                    gatt.discoverServices()
                } else {
                    updateState { it.withConnectPermissionState() }
                }
                return
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handleDisconnectedGatt(gatt, status)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Each failed check below reports through handleFailure and returns. The link stays
            // connected, and ready stays false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleFailure(context.getString(R.string.error_service_discovery_failed, status.toString()))
                return
            }

            val service = gatt.getService(SERVICE_UUID)
            if (service == null) {
                handleFailure(context.getString(R.string.error_provisioning_service_missing))
                return
            }

            rxCharacteristic = service.getCharacteristic(RX_UUID)
            txCharacteristic = service.getCharacteristic(TX_UUID)

            if (rxCharacteristic == null) {
                handleFailure(context.getString(R.string.error_rx_missing))
                return
            }
            if (txCharacteristic == null) {
                handleFailure(context.getString(R.string.error_tx_missing))
                return
            }

            updateState {
                it.copy(
                    connectionStatus = context.getString(R.string.connection_waiting_notifications),
                    bannerMessage = context.getString(R.string.connection_waiting_notifications),
                )
            }
            log(context.getString(R.string.connection_waiting_notifications))
            // Setup continues in onDescriptorWrite once the peripheral has answered the descriptor
            // write.
            enableNotifications(gatt)
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            // Only the descriptor write for TX notifications moves setup forward.
            if (descriptor.characteristic.uuid != TX_UUID) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleFailure(context.getString(R.string.error_notification_setup_failed, status.toString()))
                return
            }

            // Setting ready lets sendCommand send. It must happen before the sends below, or they
            // would be refused.
            updateState {
                it.copy(
                    ready = true,
                    connectionStatus = context.getString(R.string.status_ready),
                    bannerMessage = context.getString(R.string.banner_connected_tap_configure),
                )
            }
            log("Provisioning service ready")

            val snapshot = _state.value
            // A configure request made before the link was ready is sent now, but only if the same
            // device is still selected and the SSID is not blank. Otherwise refreshStatus sends
            // hello and status.
            if (
                pendingConfigureDeviceId != null &&
                pendingConfigureDeviceId == snapshot.selectedDeviceId &&
                snapshot.ssidInput.trim().isNotEmpty()
            ) {
                // The queue is first in, first out, so the chunks of hello and status go out
                // before those of set_wifi.
                sendHello()
                sendStatus()
                sendWiFiConfig(pendingConfigureDeviceId!!)
            } else {
                refreshStatus()
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (characteristic.uuid != RX_UUID) return
            // Clearing the in-flight flag first lets drainWriteQueue start the next chunk.
            writeInFlight = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed chunk drops every queued chunk, including those of later commands.
                writeQueue.clear()
                handleFailure(context.getString(R.string.error_write_failed, status.toString()))
                return
            }
            drainWriteQueue(gatt)
            // The Wi-Fi write is marked completed only when the queue is empty after this
            // successful write and the drain that follows it.
            if (wifiConfigWritePending && writeQueue.isEmpty()) {
                wifiConfigWritePending = false
                wifiConfigWriteCompleted = true
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (characteristic.uuid == TX_UUID) {
                // This overload reads the characteristic's value, which may be null. An empty
                // array is then ignored by handleReceivedData.
                @Suppress("DEPRECATION")
                handleReceivedData(characteristic.value ?: byteArrayOf())
            }
        }

        // This overload receives the notified bytes directly as value.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (characteristic.uuid == TX_UUID) {
                handleReceivedData(value)
            }
        }
    }

    init {
        // Fills bluetoothStatus and bluetoothEnabled from the adapter at construction.
        updateBluetoothState()
    }

    fun updateSsidInput(value: String) {
        // An unchanged value returns early, so sending the same text again does not clear a
        // success result.
        if (value == _state.value.ssidInput) {
            return
        }

        // Editing the SSID clears any success and handover shown for the earlier value.
        clearSuccessState()
        updateState { it.copy(ssidInput = value) }
    }

    fun updatePasswordInput(value: String) {
        if (value == _state.value.passwordInput) {
            return
        }

        clearSuccessState()
        updateState { it.copy(passwordInput = value) }
    }

    fun updateBluetoothState() {
        val adapter = bluetoothManager.adapter
        // The checks run in priority order: unsupported, then off, then ready. bluetoothEnabled is
        // false whenever the adapter is missing.
        val status = when {
            adapter == null -> context.getString(R.string.bluetooth_unsupported)
            !adapter.isEnabled -> context.getString(R.string.bluetooth_off)
            else -> context.getString(R.string.bluetooth_ready)
        }
        updateState { it.copy(bluetoothEnabled = adapter?.isEnabled == true, bluetoothStatus = status) }
    }

    @SuppressLint("MissingPermission")
    fun startScan() {
        val adapter = bluetoothManager.adapter
        // The adapter is checked first, then the scan permission, then whether Bluetooth is
        // enabled. Each failure only sets a banner.
        if (adapter == null) {
            updateState { it.copy(bannerMessage = context.getString(R.string.bluetooth_unsupported)) }
            return
        }
        if (!hasScanPermission()) {
            updateState { it.copy(bannerMessage = context.getString(R.string.prompt_bluetooth_allow)) }
            return
        }
        if (!adapter.isEnabled) {
            updateState { it.copy(bannerMessage = context.getString(R.string.prompt_bluetooth_turn_on)) }
            return
        }

        // A scan still running is stopped first, since starting it again on the same callback fails.
        stopScan()

        // The earlier scan's devices, any waiting configure, the write flags and the success state
        // are reset, so the new list starts empty.
        peripheralsById.clear()
        pendingConfigureDeviceId = null
        clearWiFiConfigWriteState()
        clearSuccessState()
        updateState {
            it.copy(
                devices = emptyList(),
                scanActive = true,
                bannerMessage = context.getString(R.string.banner_scanning),
                configureInFlightDeviceId = null,
                selectedDeviceId = null,
            )
        }
        log("BLE scan started")

        // A timeout left from an earlier scan is removed before the new one is posted, so only the
        // latest timer runs.
        mainHandler.removeCallbacks(scanStopRunnable)
        mainHandler.postDelayed(scanStopRunnable, SCAN_TIMEOUT_MS)

        try {
            // Only advertisers of SERVICE_UUID are reported, and the low-latency mode is
            // requested. The call is skipped when no LE scanner is available.
            scanner()?.startScan(
                listOf(
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(SERVICE_UUID))
                        .build()
                ),
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(),
                scanCallback,
            )
        } catch (_: SecurityException) {
            // A missing runtime permission surfaces here as a SecurityException and is shown as
            // the permission prompt.
            updateState { it.copy(scanActive = false, bannerMessage = context.getString(R.string.prompt_bluetooth_allow)) }
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Returns early when no scan is marked active, so repeated calls from startScan or
        // connectTo do nothing.
        if (!_state.value.scanActive) return
        mainHandler.removeCallbacks(scanStopRunnable)
        // Any exception from stopping the platform scan is ignored, and the state is updated
        // either way.
        runCatching { scanner()?.stopScan(scanCallback) }
        updateState {
            it.copy(
                scanActive = false,
                bannerMessage = if (it.devices.isEmpty()) {
                    context.getString(R.string.scan_no_devices)
                } else {
                    it.bannerMessage
                },
            )
        }
        log("BLE scan stopped")
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Clearing the waiting configure keeps a later ready link from sending set_wifi.
        pendingConfigureDeviceId = null
        updateState {
            it.copy(
                connectionStatus = context.getString(R.string.connection_disconnected),
                configureInFlightDeviceId = null,
            )
        }
        closeActiveLink()
    }

    fun configureSelected(deviceId: String) {
        // The SSID is checked before the device lookup, and the device must come from the current
        // scan's results.
        val ssid = _state.value.ssidInput.trim()
        if (ssid.isEmpty()) {
            updateState { it.copy(bannerMessage = context.getString(R.string.error_enter_wifi_name)) }
            return
        }

        val device = peripheralsById[deviceId]
        if (device == null) {
            updateState {
                it.copy(
                    bannerMessage = context.getString(R.string.error_selected_device_missing),
                )
            }
            log("Device $deviceId unavailable")
            return
        }

        // A link to another device is dropped first; close() brings no disconnected callback.
        if (currentGatt != null && currentDeviceId != deviceId) {
            updateState { it.copy(bannerMessage = context.getString(R.string.banner_disconnecting_current)) }
            disconnect()
        }

        clearSuccessState()
        clearWiFiConfigWriteState()
        // Recorded before connecting, so that onDescriptorWrite sends set_wifi once the link is
        // ready.
        pendingConfigureDeviceId = deviceId
        updateState {
            it.copy(
                selectedDeviceId = deviceId,
                configureInFlightDeviceId = deviceId,
            )
        }

        // If the link to this device is already ready, set_wifi is sent at once, without hello or
        // status.
        if (currentDeviceId == deviceId && _state.value.ready) {
            sendWiFiConfig(deviceId)
            return
        }

        connectTo(device)
    }

    fun refreshStatus() {
        // Both queries need a ready link. Otherwise only the banner changes.
        if (!_state.value.ready) {
            updateState { it.copy(bannerMessage = context.getString(R.string.error_connect_device_first)) }
            return
        }

        sendHello()
        sendStatus()
    }

    fun handleLocalRecoveryTimeout() {
        // Drops the link and clears the Wi-Fi fields of the last status, while configuredSsid is
        // kept. The recovery-failed banner replaces the one that disconnect leaves.
        clearSuccessState()
        clearWiFiConfigWriteState()
        disconnect()
        updateState {
            it.copy(
                status = it.status.copy(wifiConnected = false, connectedSsid = "", ip = ""),
                connectionStatus = context.getString(R.string.connection_disconnected),
                bannerMessage = context.getString(R.string.setup_recovery_failed),
                configureInFlightDeviceId = null,
                selectedDeviceId = null,
            )
        }
    }

    fun signalLabel(rssi: Int): String {
        // Resolves the resource chosen by signalLabelRes, so -72 gives the fair label.
        return context.getString(signalLabelRes(rssi))
    }

    /**
     * Returns null when the device has no adapter.
     */
    private fun scanner() = bluetoothManager.adapter?.bluetoothLeScanner

    @SuppressLint("MissingPermission")
    private fun connectTo(device: BluetoothDevice) {
        // When permission is missing nothing is closed or started, and only the banner changes.
        if (!hasConnectPermission()) {
            updateState { it.copy(bannerMessage = context.getString(R.string.prompt_bluetooth_allow)) }
            return
        }

        // Scanning stops before connecting, and any previous link is closed and its
        // characteristics, queue and buffer are dropped before the new attempt.
        stopScan()
        closeActiveLink()
        // Set before connectGatt returns, so currentDeviceId names the target while the attempt is
        // pending.
        currentDeviceId = device.address
        updateState {
            it.copy(
                connectionStatus = context.getString(R.string.connection_connecting_device, device.address),
                bannerMessage = context.getString(R.string.connection_connecting_device, device.address),
            )
        }
        log(context.getString(R.string.connection_connecting_device, device.address))
        // With autoConnect false this is a direct, one-off attempt, and the LE transport is
        // forced. The callbacks run on the main thread, as the UI's calls do, so the link's queue
        // and buffer are only touched from one thread.
        currentGatt = device.connectGatt(
            context,
            false,
            gattCallback,
            BluetoothDevice.TRANSPORT_LE,
            BluetoothDevice.PHY_LE_1M_MASK,
            mainHandler,
        )
    }

    @SuppressLint("MissingPermission")
    private fun enableNotifications(gatt: BluetoothGatt) {
        // Two steps are needed: the local notification registration, then a write to the
        // peripheral's descriptor. The result of that write arrives in onDescriptorWrite.
        val characteristic = txCharacteristic ?: return
        gatt.setCharacteristicNotification(characteristic, true)

        // Looks up the CCC descriptor, whose write turns TX notifications on.
        val descriptor = characteristic.getDescriptor(cccDescriptorUuid)
        if (descriptor == null) {
            handleFailure(context.getString(R.string.error_notification_setup_failed, "missing CCC descriptor"))
            return
        }

        // The deprecated descriptor API is used on every platform version.
        @Suppress("DEPRECATION")
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        val queued = gatt.writeDescriptor(descriptor)
        // A false result means the write was not queued, so no onDescriptorWrite will follow and
        // setup stops here.
        if (!queued) {
            handleFailure(context.getString(R.string.error_notification_setup_failed, "writeDescriptor returned false"))
        }
    }

    private fun clearSuccessState() {
        // Clears the write flags along with the success and handover fields.
        clearWiFiConfigWriteState()
        updateState { it.copy(bridgeConfigured = false, bridgeHandoverMessage = "", handoverDeviceId = null) }
    }

    private fun clearWiFiConfigWriteState() {
        wifiConfigWritePending = false
        wifiConfigWriteCompleted = false
    }

    @SuppressLint("MissingPermission")
    private fun closeActiveLink() {
        // currentGatt is captured before the fields are cleared, and then that link is
        // disconnected and closed. Failures from either call are ignored.
        val gatt = currentGatt
        clearActiveLinkState()
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
    }

    private fun clearActiveLinkState() {
        // Fresh buffer objects replace the old ones. Setting ready to false makes sendCommand
        // refuse until a new link finishes setup.
        currentGatt = null
        currentDeviceId = null
        rxCharacteristic = null
        txCharacteristic = null
        writeQueue.clear()
        writeInFlight = false
        rxLineBuffer = StringBuilder()
        rxPendingBytes = ByteArray(0)
        updateState { it.copy(ready = false) }
    }

    @SuppressLint("MissingPermission")
    private fun sendHello() = sendCommand(JSONObject().put("cmd", "hello"))

    @SuppressLint("MissingPermission")
    private fun sendStatus() = sendCommand(JSONObject().put("cmd", "status"))

    @SuppressLint("MissingPermission")
    private fun sendSetWifi(ssid: String, password: String): Boolean {
        return sendCommand(
            JSONObject()
                .put("cmd", "set_wifi")
                .put("ssid", ssid)
                .put("pass", password)
        )
    }

    private fun sendWiFiConfig(deviceId: String) {
        // The SSID is trimmed, but the password is sent exactly as typed.
        val sent = sendSetWifi(_state.value.ssidInput.trim(), _state.value.passwordInput)
        if (sent) {
            // Clearing the waiting configure here stops onDescriptorWrite from sending it a second
            // time.
            wifiConfigWritePending = true
            wifiConfigWriteCompleted = false
            pendingConfigureDeviceId = null
            updateState {
                it.copy(
                    bannerMessage = context.getString(R.string.banner_configuring_device, deviceId),
                    configureInFlightDeviceId = deviceId,
                )
            }
        } else {
            // If the command was refused, no write is tracked, and the device is no longer shown
            // as being configured.
            clearWiFiConfigWriteState()
            updateState { it.copy(configureInFlightDeviceId = null) }
        }
    }

    @SuppressLint("MissingPermission")
    private fun sendCommand(body: JSONObject): Boolean {
        // The checks run in order: link and RX present, link ready, connect permission. Each
        // failure sets a banner and returns false without queueing anything.
        val gatt = currentGatt
        val rx = rxCharacteristic
        if (gatt == null || rx == null) {
            updateState { it.copy(bannerMessage = context.getString(R.string.error_not_connected)) }
            return false
        }
        if (!_state.value.ready) {
            updateState { it.copy(bannerMessage = context.getString(R.string.error_link_not_ready)) }
            return false
        }
        if (!hasConnectPermission()) {
            updateState { it.copy(bannerMessage = context.getString(R.string.prompt_bluetooth_allow)) }
            return false
        }

        // A newline ends each command. {"cmd":"hello"} is 15 bytes, so with the newline it is 16
        // bytes and fits in one chunk.
        val payload = (body.toString() + "\n").toByteArray(Charsets.UTF_8)

        if (payload.isEmpty()) {
            return false
        }

        // A 45-byte payload becomes three queued chunks of 20, 20 and 5 bytes.
        payload.asList().chunked(CHUNK_SIZE).forEach { chunk ->
            writeQueue.add(chunk.toByteArray())
        }
        // The Wi-Fi password is masked in the log.
        val loggedBody = if (body.has("pass")) JSONObject(body.toString()).put("pass", "***") else body
        // The masked copy is parsed from a fresh string, so the body that was sent is not altered.
        log("TX ${loggedBody.toString().trim()}")
        // Writing starts at once unless a chunk is already in flight. Otherwise the chunks wait
        // for onCharacteristicWrite.
        drainWriteQueue(gatt)
        return true
    }

    @SuppressLint("MissingPermission")
    private fun drainWriteQueue(gatt: BluetoothGatt) {
        // Returns early when there is no RX, when a write is outstanding, or when the queue is
        // empty. This keeps at most one write pending.
        val characteristic = rxCharacteristic ?: return
        if (writeInFlight || writeQueue.isEmpty()) return

        val next = writeQueue.removeFirst()
        writeInFlight = true
        // From API 33 the call returns a status code, where success means queued. Older versions
        // set the value on the characteristic and get back a boolean.
        val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(
                characteristic,
                next,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            characteristic.value = next
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }

        // A write that was not queued gets no callback, so the in-flight flag is cleared here and
        // the remaining chunks are dropped.
        if (!queued) {
            writeInFlight = false
            writeQueue.clear()
            handleFailure(context.getString(R.string.error_write_failed, "writeCharacteristic returned false"))
        }
    }

    private fun handleReceivedData(data: ByteArray) {
        // Empty notifications are ignored.
        if (data.isEmpty()) return

        // The buffer persists across notifications, so a line split over several chunks is
        // rejoined. A newline ends a line, a carriage return is dropped, and empty lines are
        // skipped. The bytes of a character cut by a chunk boundary wait for the next chunk.
        val input = ByteBuffer.wrap(rxPendingBytes + data)
        // One char per input byte is enough room, because UTF-8 never decodes to more chars than
        // bytes.
        val decoded = CharBuffer.allocate(input.remaining())
        // With endOfInput false, a trailing incomplete sequence stays in input instead of being
        // replaced, and malformed bytes become replacement characters. If a chunk ends with two
        // bytes of a three-byte character, those two bytes are kept.
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).decode(input, decoded, false)
        // The undecoded leftover bytes are kept for the next notification.
        rxPendingBytes = ByteArray(input.remaining()).also { input.get(it) }
        // flip switches the buffer from writing to reading, so toString returns only the decoded
        // characters.
        val chunk = decoded.flip().toString()
        var deliveredCompleteLine = false

        chunk.forEach { character ->
            when (character) {
                '\n' -> {
                    // A newline with nothing buffered, such as the second newline of a pair,
                    // delivers nothing.
                    if (rxLineBuffer.isNotEmpty()) {
                        processReceivedJson(rxLineBuffer.toString())
                        rxLineBuffer = StringBuilder()
                        deliveredCompleteLine = true
                    }
                }
                '\r' -> Unit
                else -> {
                    // A line that reaches 1024 characters is discarded together with the character
                    // that overflows it. Characters after that start a new line.
                    if (rxLineBuffer.length < 1024) {
                        rxLineBuffer.append(character)
                    } else {
                        rxLineBuffer = StringBuilder()
                    }
                }
            }
        }

        // Accept a complete JSON object even without a trailing newline.
        if (!deliveredCompleteLine && rxLineBuffer.startsWith("{") && rxLineBuffer.endsWith("}") &&
            runCatching { JSONObject(rxLineBuffer.toString()) }.isSuccess
        ) {
            // This only runs when no newline ended a line in this chunk and the buffered text
            // parses as a JSON object.
            processReceivedJson(rxLineBuffer.toString())
            rxLineBuffer = StringBuilder()
        }
    }

    private fun processReceivedJson(json: String) {
        // Every delivered line is logged before it is parsed.
        log("RX $json")
        parseStatus(json)
    }

    private fun parseStatus(json: String) {
        // Lines that are not JSON are only logged, and unknown cmd values are ignored.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return
        when (root.optString("cmd")) {
            "status" -> {
                // A status reply with no state object is ignored.
                val statePayload = root.optJSONObject("state") ?: return
                // Missing fields fall back to false or an empty string through the opt readers.
                val status = ProvisionStatus(
                    wifiConnected = statePayload.optBoolean("wifi_connected"),
                    portalActive = statePayload.optBoolean("portal_active"),
                    mqttConnected = statePayload.optBoolean("mqtt_connected"),
                    configuredSsid = statePayload.optString("configured_ssid"),
                    connectedSsid = statePayload.optString("connected_ssid"),
                    ip = statePayload.optString("ip"),
                )
                // Status replies read the URL from remote_url, while hello replies read app_url.
                publishObservedBridgeIdentity(
                    deviceUuid = statePayload.optString("device_id"),
                    appUrl = statePayload.optString("remote_url"),
                    bridgeId = statePayload.optString("bridge_id"),
                    claimCode = statePayload.optString("claim_code"),
                    farmMtlsReady = statePayload.optBoolean("farm_mtls_ready", false),
                )
                updateState { current ->
                    var next = current.copy(status = status)
                    // An empty SSID field is filled from the device's configured SSID, but typed
                    // text is never overwritten.
                    if (current.ssidInput.isBlank() && status.configuredSsid.isNotBlank()) {
                        next = next.copy(ssidInput = status.configuredSsid)
                    }
                    // After a configuration succeeds, status replies no longer replace the success
                    // banner.
                    if (!current.bridgeConfigured) {
                        next = next.copy(
                            bannerMessage = if (status.wifiConnected) {
                                if (status.connectedSsid.isBlank()) {
                                    context.getString(R.string.banner_bridge_online)
                                } else {
                                    context.getString(R.string.banner_bridge_online_on, status.connectedSsid)
                                }
                            } else {
                                context.getString(R.string.banner_bridge_offline)
                            }
                        )
                    }
                    next
                }
            }
            "hello" -> {
                publishObservedBridgeIdentity(
                    deviceUuid = root.optString("device_id"),
                    appUrl = root.optString("app_url"),
                    bridgeId = root.optString("bridge_id"),
                    claimCode = root.optString("claim_code"),
                    farmMtlsReady = root.optBoolean("farm_mtls_ready", false),
                )
            }
            "set_wifi" -> {
                // An ok reply marks the bridge as configured and sets the handover device to the
                // selected one.
                if (root.optBoolean("ok")) {
                    clearWiFiConfigWriteState()
                    updateState {
                        it.copy(
                            configureInFlightDeviceId = null,
                            bridgeConfigured = true,
                            bridgeHandoverMessage = context.getString(R.string.success_rebooting),
                            handoverDeviceId = it.selectedDeviceId,
                            bannerMessage = context.getString(R.string.status_success),
                            status = it.status.copy(
                                configuredSsid = it.ssidInput.trim().ifEmpty { it.status.configuredSsid },
                            ),
                        )
                    }
                    pendingConfigureDeviceId = null
                } else {
                    // On failure the device's detail text is shown when it has one, and a generic
                    // message otherwise.
                    clearSuccessState()
                    pendingConfigureDeviceId = null
                    updateState {
                        it.copy(
                            configureInFlightDeviceId = null,
                            bannerMessage = root.optString("detail").ifBlank {
                                context.getString(R.string.error_apply_wifi_failed)
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * A null argument keeps the stored field. The callers here pass optString results, which are
     * empty strings rather than null when a key is absent.
     */
    private fun publishObservedBridgeIdentity(
        deviceUuid: String? = null,
        appUrl: String? = null,
        bridgeId: String? = null,
        claimCode: String? = null,
        farmMtlsReady: Boolean? = null,
    ) {
        val current = _state.value.observedBridgeIdentity
        // When normalized returns null nothing is stored, and an identity equal to the stored one
        // is not emitted again.
        val identity = BridgeIdentity.normalized(
            deviceUuid ?: current?.deviceUuid,
            appUrl ?: current?.remoteUrl,
            bridgeId ?: current?.bridgeId,
            claimCode ?: current?.claimCode,
            farmMtlsReady ?: current?.farmMtlsReady ?: false,
        ) ?: return
        if (identity == _state.value.observedBridgeIdentity) return
        updateState { it.copy(observedBridgeIdentity = identity) }
    }

    private fun handleFailure(message: String) {
        // Once configured, the success fields and handover stay as they are, and only the banner
        // and log change.
        if (!_state.value.bridgeConfigured) {
            pendingConfigureDeviceId = null
            updateState { it.copy(configureInFlightDeviceId = null) }
        }
        updateState { it.copy(bannerMessage = message) }
        log("ERROR: $message")
    }

    @SuppressLint("MissingPermission")
    private fun handleDisconnectedGatt(gatt: BluetoothGatt, status: Int) {
        // These values are read before clearActiveLinkState and the state update below reset them.
        // Reading them afterwards would lose the handover device and the write-completed flag.
        val disconnectedDeviceId = gatt.device.address
        // The selection is read before the update below clears it, and it is preferred over the
        // address of the link that dropped.
        val bridgeConfigurationDeviceId = _state.value.selectedDeviceId
        // A disconnect right after the Wi-Fi config write counts as a successful handover.
        val completedWiFiHandover =
            !_state.value.bridgeConfigured && wifiConfigWriteCompleted
        // The link is closed and its state cleared before the outcome is decided.
        runCatching { gatt.close() }
        clearActiveLinkState()
        updateState {
            it.copy(
                connectionStatus = context.getString(R.string.connection_disconnected),
                selectedDeviceId = null,
            )
        }
        // Unless configured, the waiting configure and the in-flight marker are cleared.
        if (!_state.value.bridgeConfigured) {
            pendingConfigureDeviceId = null
            updateState { it.copy(configureInFlightDeviceId = null) }
        }

        // Outcomes are checked in order: an inferred handover first, then a non-success status
        // reported with its code, and finally a plain disconnect banner shown only when not
        // configured.
        if (completedWiFiHandover) {
            clearWiFiConfigWriteState()
            updateState {
                it.copy(
                    bridgeConfigured = true,
                    bridgeHandoverMessage = context.getString(R.string.success_rebooting),
                    handoverDeviceId = bridgeConfigurationDeviceId ?: disconnectedDeviceId,
                    bannerMessage = context.getString(R.string.status_success),
                )
            }
            log("Provisioning handover inferred from disconnect after WiFi config write")
        } else if (
            status != BluetoothGatt.GATT_SUCCESS &&
            status != BluetoothStatusCodes.SUCCESS
        ) {
            handleFailure(context.getString(R.string.error_disconnected_with_reason, status.toString()))
        } else if (!_state.value.bridgeConfigured) {
            updateState { it.copy(bannerMessage = context.getString(R.string.connection_disconnected)) }
            log("Disconnected")
        }
    }

    private fun log(line: String) {
        // Lines are added at the front and the list is cut to 80, so with 80 entries each new line
        // drops the oldest.
        updateState { it.copy(logs = (listOf(line) + it.logs).take(MAX_LOG_LINES)) }
    }

    private fun updateState(transform: (BleUiState) -> BleUiState) {
        // MutableStateFlow.update may run the transform more than once under contention, so
        // transforms only compute the next state.
        _state.update(transform)
    }

    private fun hasScanPermission(): Boolean {
        // Android 12 and later need BLUETOOTH_SCAN, while earlier versions check fine location
        // instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun hasConnectPermission(): Boolean {
        // Below Android 12 there is no runtime connect permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun BleUiState.withConnectPermissionState(): BleUiState {
        // Shows the permission prompt when service discovery cannot start.
        return copy(bannerMessage = context.getString(R.string.prompt_bluetooth_allow))
    }

    /**
     * The descriptor that enableNotifications writes on the TX characteristic.
     */
    private val cccDescriptorUuid: UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
