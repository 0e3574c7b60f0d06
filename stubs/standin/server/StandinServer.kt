// Stands in for the app's server, which these machines lack: the REST API the phone and the PC
// call (register, pairing, ICE servers), the device WebSocket that relays sessions and WebRTC
// signaling between them, and the update manifest and APK as files. Plain JVM, no android.*.
package standin.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString

class StandinServer(
    private val updateDir: File?,
    private val iceServers: List<String> = emptyList(),
) {
    private class Device(
        val id: String,
        val publicKey: String,
        val fingerprint: String,
        val displayName: String,
    )

    private class Pairing(val token: String, val pc: Device, val expiresAtMs: Long) {
        @Volatile var claimed = false
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val http = MockWebServer()
    private val byToken = ConcurrentHashMap<String, Device>()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    val baseUrl: String get() = "http://127.0.0.1:${http.port}"

    /** Port 0 picks a free one; only loopback is bound. */
    fun start(port: Int = 0): StandinServer {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        http.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = http.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400)
        val path = url.encodedPath
        val post = request.method == "POST"
        return when {
            post && path == "$API/devices/register" -> register(body(request))
            post && path == "$API/pairings" -> withDevice(request) { createPairing(it) }
            post && path == "$API/pairings/claim" -> withDevice(request) { claim(it, body(request)) }
            path == "$API/turn/credentials" -> withDevice(request) { json("ice_servers" to iceServers.map { mapOf("urls" to listOf(it)) }) }
            path == "$WS/device" -> byToken[url.queryParameter("token")]
                ?.let { MockResponse().withWebSocketUpgrade(DeviceSocket(it)) } ?: status(401)
            path.startsWith(APP) -> file(path.removePrefix(APP))
            else -> status(404)
        }
    }

    private fun register(body: JsonObject): MockResponse {
        val device = Device(
            id = UUID.randomUUID().toString(),
            publicKey = body.get("public_key")?.asString.orEmpty(),
            fingerprint = body.get("fingerprint")?.asString.orEmpty(),
            displayName = body.get("display_name")?.asString.orEmpty(),
        )
        val token = UUID.randomUUID().toString()
        byToken[token] = device
        println("Servidor: registrado ${device.displayName} como ${device.id}")
        return json("server_device_id" to device.id, "access_token" to token, "expires_in" to TOKEN_TTL_S)
    }

    private fun createPairing(pc: Device): MockResponse {
        val id = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        pairings[id] = Pairing(token, pc, System.currentTimeMillis() + PAIRING_TTL_S * 1000L)
        return json("pairing_id" to id, "token" to token, "expires_in" to PAIRING_TTL_S)
    }

    private fun claim(phone: Device, body: JsonObject): MockResponse {
        val id = body.get("pairing_id")?.asString.orEmpty()
        val pairing = pairings[id]?.takeIf { it.token == body.get("token")?.asString } ?: return status(404)
        // Checked in this order so a used code reads as used even once it has also expired.
        synchronized(pairing) {
            if (pairing.claimed) return status(409)
            if (System.currentTimeMillis() > pairing.expiresAtMs) return status(410)
            pairing.claimed = true
        }
        val pc = pairing.pc
        println("Servidor: ${phone.id} pareado com ${pc.id}")
        return json(
            "pairing_id" to id,
            "paired_device_id" to phone.id,
            "pc_device_id" to pc.id,
            "pc_display_name" to pc.displayName,
            "pc_fingerprint" to pc.fingerprint,
            "pc_public_key" to pc.publicKey,
        )
    }

    private fun file(name: String): MockResponse {
        val file = updateDir?.resolve(name)
        if (file == null || name.contains('/') || name.startsWith(".") || !file.isFile) return status(404)
        val type = if (name.endsWith(".json")) "application/json" else "application/vnd.android.package-archive"
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    /** One per device WebSocket; the device is known from the token in the URL. */
    private inner class DeviceSocket(private val device: Device) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            // A newer socket of the same device replaces the older one.
            sockets[device.id] = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val type = msg.get("type")?.asString ?: return
            val payload = msg.getAsJsonObject("payload") ?: JsonObject()
            if (type != "SESSION_REQUEST" && !type.startsWith("WEBRTC_")) return
            val target = payload.remove("targetDeviceId")?.asString.orEmpty()
            payload.addProperty("fromDeviceId", device.id)
            val forward = JsonObject().apply { addProperty("type", type); add("payload", payload) }
            val peer = sockets[target]
            if (peer == null || !peer.send(forward.toString())) offline(webSocket, target)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size < HEADER || bytes[0] != OPCODE) return
            val target = bytes.substring(1, HEADER).string(Charsets.US_ASCII).trimEnd('\u0000')
            // The header is rewritten to name the sender, so the receiver knows where to answer.
            val frame = Buffer().writeByte(OPCODE.toInt())
                .write(device.id.padEnd(ID_LEN, '\u0000').take(ID_LEN).toByteArray(Charsets.US_ASCII))
                .write(bytes.substring(HEADER))
                .readByteString()
            val peer = sockets[target]
            if (peer == null || !peer.send(frame)) offline(webSocket, target)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(device.id, webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(device.id, webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            sockets.remove(device.id, webSocket)
        }
    }

    private fun offline(webSocket: WebSocket, target: String) {
        val payload = JsonObject().apply {
            addProperty("code", "PEER_OFFLINE")
            addProperty("message", "Dispositivo $target offline")
        }
        webSocket.send(JsonObject().apply { addProperty("type", "ERROR"); add("payload", payload) }.toString())
    }

    private fun withDevice(request: RecordedRequest, handle: (Device) -> MockResponse): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        return byToken[token]?.let(handle) ?: status(401)
    }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrElse { JsonObject() }

    private fun json(vararg fields: Pair<String, Any>): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf(*fields)))

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    companion object {
        const val API = "/internetmouse/api/v1"
        const val WS = "/internetmouse/ws/v1"
        const val APP = "/internetmouse/app/"
        private const val TOKEN_TTL_S = 86_400
        private const val PAIRING_TTL_S = 300
        private const val ID_LEN = 36
        private const val HEADER = 1 + ID_LEN
        private const val OPCODE: Byte = 0x01
    }
}
