// Stand-in for the farm bridge device (a device that can't be had here), used by the tests and the
// start command under Robolectric: BLE advertising and the GATT provisioning protocol through
// Robolectric's Bluetooth shadows, then the bridge's HTTP API on the loopback address and its NSD
// answers through ShadowNsdManager.
package com.meltavel.onboarding.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * One farm bridge. [install] puts it in Bluetooth range: a tick on the main looper advertises it to
 * the app's active scans and answers NSD, and a GATT link to it gets the provisioning service. The
 * stand-in plays both the bridge and the phone's Bluetooth stack, so every GATT callback reaches the
 * app posted on the main looper, never inside the app's own call. set_wifi drops the link and
 * brings the bridge onto the network ([comeOnline]).
 */
class BridgeStandIn(
    private val context: Context,
    val address: String = "24:6F:28:1A:2B:3C",
    val name: String = "MeltaVel-Bridge-1A2B",
    val rssi: Int = -58,
    val bridgeId: String = "MV1A2B3C",
    val deviceId: String = "mv-bridge-1a2b3c4d",
    private val registry: RegistryStandIn? = null,
) {
    private val lines = mutableListOf<JSONObject>()

    /** Every JSON line the app wrote over BLE, in order. */
    val received: List<JSONObject> get() = lines
    var ssid = ""
    var pass = ""
    @Volatile var wifiConnected = false
    @Volatile var claimCode = ""
    @Volatile var farmMtlsReady = false
    @Volatile var mqttPayload: JSONObject? = null

    /** False: the bridge does not answer NSD, so only the farm-mesh.local probe finds it. */
    var nsdAnswers = true

    /** False: after set_wifi the bridge reboots but never joins the network (a wrong password). */
    var joinsWifi = true
    val httpPort = 80

    private val main = Handler(Looper.getMainLooper())
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice(address)
    private val remoteUrl = "https://app.bridge-cloud.example/b/$bridgeId"
    private val announced = mutableSetOf<NsdManager.DiscoveryListener>()
    private val resolved = mutableSetOf<NsdManager.ResolveListener>()
    @Volatile private var online = false
    @Volatile private var server: HttpServer? = null
    private var link: Link? = null

    private val tick = object : Runnable {
        override fun run() {
            advertise()
            answerNsd()
            main.postDelayed(this, TICK_MS)
        }
    }

    /** Turns the Bluetooth adapter on, starts advertising and accepts GATT links. */
    fun install() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { Link(it) }
        main.post(tick)
    }

    /** Joins the network: the HTTP API on the loopback address, and NSD answers. */
    @Synchronized
    fun comeOnline() {
        wifiConnected = true
        online = true
        if (server == null) server = startHttp()
    }

    /** Leaves the network: no HTTP, no NSD answers. */
    @Synchronized
    fun goOffline() {
        wifiConnected = false
        online = false
        server?.stop(0)
        server = null
        announced.clear()
    }

    /** The link breaks with [status], as when the bridge goes out of range. */
    fun dropLink(status: Int) {
        link?.drop(status)
    }

    fun close() {
        main.removeCallbacksAndMessages(null)
        goOffline()
    }

    @Suppress("DEPRECATION")
    private fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).activeScans.toList().forEach { scan ->
            val filters = scan.scanFilters().orEmpty()
            if (filters.isEmpty() || filters.any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** Flags, the provisioning service UUID (little-endian) and the complete local name. */
    private val advertisement: ByteArray = run {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits)
            .putLong(SERVICE.mostSignificantBits)
            .array()
        val label = name.toByteArray()
        byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((label.size + 1).toByte(), 0x09) + label
    }

    /** Each discovery listener is told of the bridge once, and each resolve listener answered once. */
    @Suppress("DEPRECATION")
    private fun answerNsd() {
        val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val listeners = nsd.getDiscoveryListeners(SERVICE_TYPE).orEmpty()
        announced.retainAll(listeners.toSet())
        if (server == null || !nsdAnswers) return
        listeners.filter(announced::add).forEach { it.onServiceFound(serviceInfo()) }
        nsd.getResolveListeners(serviceInfo()).orEmpty().filter(resolved::add).forEach {
            it.onServiceResolved(
                serviceInfo().apply {
                    host = InetAddress.getLoopbackAddress()
                    port = httpPort
                    setAttribute("id", bridgeId)
                    setAttribute("path", "/")
                    setAttribute("model", MODEL)
                },
            )
        }
    }

    private fun serviceInfo() = NsdServiceInfo().apply {
        serviceName = name
        serviceType = SERVICE_TYPE
    }

    private fun identity(json: JSONObject): JSONObject = json
        .put("device_id", deviceId)
        .put("bridge_id", bridgeId)
        .put("claim_code", claimCode)
        .put("farm_mtls_ready", farmMtlsReady)

    private fun status(): JSONObject = identity(JSONObject())
        .put("wifi_connected", wifiConnected)
        .put("portal_active", !wifiConnected)
        .put("mqtt_connected", wifiConnected)
        .put("configured_ssid", ssid)
        .put("connected_ssid", if (wifiConnected) ssid else "")
        .put("ip", if (wifiConnected) InetAddress.getLoopbackAddress().hostAddress else "")
        .put("remote_url", remoteUrl)

    private fun startHttp(): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }

    private fun handle(exchange: HttpExchange) {
        val ok = JSONObject().put("ok", true)
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /api/info" -> exchange.send(
                200,
                identity(JSONObject())
                    .put("model", MODEL)
                    .put("path", "/")
                    .put("remote_url", remoteUrl)
                    .put("mqtt_mode", if (farmMtlsReady) "mtls" else "psk"),
            )
            "POST /generate_online_token" -> {
                claimCode = Random.nextInt(1_000_000).toString().padStart(6, '0')
                registry?.registerClaim(bridgeId, deviceId, claimCode)
                exchange.send(200, ok)
            }
            "POST /api/mqtt_provision" -> {
                mqttPayload = JSONObject(exchange.requestBody.readBytes().decodeToString())
                exchange.send(200, ok)
                restart()
            }
            "GET /" -> exchange.send(200, page(), "text/html")
            else -> exchange.send(404, JSONObject().put("ok", false))
        }
    }

    /** The restart applies the stored MQTT payload; the bridge then announces itself again. */
    private fun restart() = thread {
        synchronized(this) {
            server?.stop(0)
            server = null
        }
        Thread.sleep(RESTART_MS)
        farmMtlsReady = true
        synchronized(this) {
            if (online && server == null) server = startHttp()
        }
        main.post { announced.clear() }
    }

    private fun page(): String {
        val csv = Base64.getEncoder().encodeToString("time,temperature_c\n0,21.5\n60,21.7\n".toByteArray())
        return "<!doctype html><html><head><title>Bridge $bridgeId</title></head><body>" +
            "<h1>Bridge $bridgeId</h1><a download=\"readings.csv\" href=\"data:text/csv;base64,$csv\">Readings</a>" +
            "</body></html>"
    }

    /**
     * One GATT link: the shadows call this callback from inside the app's GATT calls, and it passes
     * each call on to the app's callback later, as the stack would. RX chunks are rejoined into
     * lines and answered as TX notifications.
     */
    private inner class Link(private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val app = shadowOf(gatt).gattCallback
        private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(
                BluetoothGattCharacteristic(
                    RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                ),
            )
            addCharacteristic(
                BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
                },
            )
        }
        private val line = ByteArrayOutputStream()

        init {
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).setGattCallback(this)
            shadowOf(gatt).notifyConnection(address)
            link = this
        }

        fun drop(status: Int) = deliver { app.onConnectionStateChange(gatt, status, BluetoothGatt.STATE_DISCONNECTED) }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            deliver { app.onConnectionStateChange(gatt, status, newState) }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
            deliver { app.onServicesDiscovered(gatt, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            deliver { app.onDescriptorWrite(gatt, descriptor, status) }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            deliver { app.onCharacteristicWrite(gatt, characteristic, status) }
            shadowOf(gatt).latestWrittenBytes.forEach { byte ->
                if (byte != '\n'.code.toByte()) {
                    line.write(byte.toInt())
                    return@forEach
                }
                val command = JSONObject(line.toString(Charsets.UTF_8))
                line.reset()
                lines += command
                answer(command)
            }
        }

        private fun answer(command: JSONObject) {
            val cmd = command.optString("cmd")
            val reply = JSONObject().put("cmd", cmd)
            when (cmd) {
                "hello" -> notify(identity(reply).put("app_url", remoteUrl))
                "status" -> notify(reply.put("state", status()))
                "set_wifi" -> if (command.optString("ssid").isBlank()) {
                    notify(reply.put("ok", false).put("detail", "SSID must not be empty"))
                } else if (command.optString("ssid").toByteArray().size > 32) {
                    notify(reply.put("ok", false).put("detail", "SSID is longer than 32 bytes"))
                } else {
                    ssid = command.optString("ssid")
                    pass = command.optString("pass")
                    notify(reply.put("ok", true))
                    // The bridge reboots onto the network, which drops the link.
                    main.postDelayed({
                        shadowOf(gatt).notifyDisconnection(address)
                        if (joinsWifi) comeOnline()
                    }, REBOOT_MS)
                }
            }
        }

        private fun notify(reply: JSONObject) {
            val tx = service.getCharacteristic(TX)
            "$reply\n".toByteArray().asList().chunked(CHUNK_SIZE).forEach { chunk ->
                deliver { app.onCharacteristicChanged(gatt, tx, chunk.toByteArray()) }
            }
        }

        /** Nothing reaches the app once it has closed this link. */
        private fun deliver(callback: () -> Unit) {
            main.post { if (!shadowOf(gatt).isClosed) callback() }
        }
    }

    private companion object {
        val SERVICE: UUID = UUID.fromString("9c1d0001-2a90-4b73-9053-cf4a7c9ea201")
        val RX: UUID = UUID.fromString("9c1d0002-2a90-4b73-9053-cf4a7c9ea201")
        val TX: UUID = UUID.fromString("9c1d0003-2a90-4b73-9053-cf4a7c9ea201")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val SERVICE_TYPE = "_meltavel._tcp."
        const val MODEL = "MeltaVel Bridge"
        const val CHUNK_SIZE = 20
        const val TICK_MS = 250L
        const val REBOOT_MS = 300L
        const val RESTART_MS = 500L
    }
}

/** Answers with [body] (JSON unless [type] says otherwise) and ends the exchange. */
internal fun HttpExchange.send(code: Int, body: Any, type: String = "application/json") {
    val bytes = body.toString().toByteArray()
    responseHeaders.add("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
