// Stand-in for the cloud registry (a server that can't be had here), used by the tests and the
// start command under Robolectric: the MQTT provision-bundle API over HTTPS on the loopback
// address, served with the certificate that the build makes.
package com.meltavel.onboarding.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Hands out a freshly generated MQTT bundle to a bridge whose claim code matches the one the bridge
 * last issued ([registerClaim]); `claim_not_ready` until it has issued one.
 */
class RegistryStandIn {
    private val bodies = CopyOnWriteArrayList<JSONObject>()
    private val claims = ConcurrentHashMap<String, Pair<String, String>>()
    private val certified = ConcurrentHashMap.newKeySet<String>()
    private var server: HttpsServer? = null

    /** The bodies of the requests received, in order. */
    val requests: List<JSONObject> get() = bodies

    fun registerClaim(bridgeId: String, deviceUuid: String, claimCode: String) {
        claims[bridgeId.uppercase()] = deviceUuid.lowercase() to claimCode
    }

    /** Serves on 127.0.0.1:443 with the key store named by the registry.keystore properties. */
    fun start() {
        val password = System.getProperty("registry.keystore.password").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("registry.keystore")).use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }
            .keyManagers
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
            createContext("/registry-api/v1/mqtt/provision-bundle") { provision(it) }
            start()
        }
    }

    fun close() {
        server?.stop(0)
        server = null
    }

    private fun provision(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        bodies += body
        val bridgeId = body.optString("bridgeId").uppercase()
        val claim = claims[bridgeId]
        when {
            claim == null -> exchange.send(
                409,
                JSONObject().put("error", "claim_not_ready").put("message", "The bridge has not issued a claim code yet."),
            )
            claim != body.optString("deviceUuid").lowercase() to body.optString("claimCode") -> exchange.send(
                403,
                JSONObject().put("error", "invalid_claim_code").put("message", "The claim code does not match the bridge."),
            )
            else -> exchange.send(200, bundle(bridgeId, claim.first))
        }
    }

    private fun bundle(bridgeId: String, deviceUuid: String): JSONObject {
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val pskKey = ByteArray(32).also(SecureRandom()::nextBytes)
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(keyPair.public.encoded)
        return JSONObject()
            .put(
                "companionProvisioning",
                JSONObject()
                    .put("bridgeId", bridgeId)
                    .put("deviceUuid", deviceUuid)
                    .put("mqttHost", "mqtt.registry.example")
                    .put("mqttPort", 8883)
                    .put("pskIdentity", "$bridgeId-${UUID.randomUUID()}")
                    .put("pskKey", pskKey.hex())
                    .put("privateKeyPem", pem("PRIVATE KEY", keyPair.private.encoded))
                    .put("publicKeyPem", pem("PUBLIC KEY", keyPair.public.encoded)),
            )
            .put(
                "certificate",
                JSONObject().put("reusedExisting", !certified.add(bridgeId)).put("fingerprint", fingerprint.hex()),
            )
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun pem(label: String, der: ByteArray) =
        "-----BEGIN $label-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)}\n-----END $label-----\n"
}
