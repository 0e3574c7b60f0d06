// Stands in for the PC program that the phone controls, which these machines lack: its own
// identity, a LAN WebSocket server, and a device of the server for the relay and WebRTC. Each
// session runs the PC's side of the handshake with the app's protocol classes, then prints the
// decrypted input and answers PING with PONG. Plain JVM, no android.*.
package standin.pc

import br.si28.internetmouse.protocol.CryptoSession
import br.si28.internetmouse.protocol.DeviceIdentityHelper
import br.si28.internetmouse.protocol.HeartbeatMessage
import br.si28.internetmouse.protocol.KeyEventMessage
import br.si28.internetmouse.protocol.KeyboardSettingsMessage
import br.si28.internetmouse.protocol.MouseButtonMessage
import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.MouseWheelMessage
import br.si28.internetmouse.protocol.PingMessage
import br.si28.internetmouse.protocol.PongMessage
import br.si28.internetmouse.protocol.ProtocolCodec
import br.si28.internetmouse.protocol.ProtocolMessage
import br.si28.internetmouse.protocol.ProtocolVersion
import br.si28.internetmouse.protocol.SessionAcceptMessage
import br.si28.internetmouse.protocol.SessionChallengeMessage
import br.si28.internetmouse.protocol.SessionResponseMessage
import br.si28.internetmouse.protocol.SessionStartMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

class PcStandin(
    val name: String,
    private val lanPort: Int = 8765,
    private val serverUrl: String? = null,
) {
    private val keyPair = DeviceIdentityHelper.generateKeyPair()
    private val publicKey = keyPair.public.encoded
    val deviceId = UUID.randomUUID().toString()
    val fingerprint = DeviceIdentityHelper.computeFingerprint(publicKey)
    private val code = SecureRandom().let { r -> (1..8).map { CODE_CHARS[r.nextInt(CODE_CHARS.size)] } }
        .joinToString("").chunked(4).joinToString("-")

    /** Every decrypted message but heartbeats, in arrival order, for tests to read. */
    val received = LinkedBlockingQueue<ProtocolMessage>()

    private val lan = MockWebServer()
    private val http = OkHttpClient()
    private var device: WebSocket? = null
    private var deviceClosed = CountDownLatch(1)
    var serverDeviceId: String? = null
        private set
    private var pairingId: String? = null
    private var pairingToken: String? = null
    private val relaySessions = ConcurrentHashMap<String, Session>()
    private val answerers = ConcurrentHashMap<String, WebRtcAnswerer>()

    fun start(): PcStandin {
        lan.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(LanSocket())
        }
        // Only loopback is bound, so even the LAN link can be used only by clients on this same
        // machine.
        lan.start(InetAddress.getByName("127.0.0.1"), lanPort)
        if (serverUrl != null) joinServer(serverUrl)
        return this
    }

    val lanLink: String
        get() = "internetmouse://lan?host=127.0.0.1&port=${lan.port}&fp=$fingerprint&code=$code&name=${enc(name)}"

    val serverLink: String?
        get() = serverUrl?.let {
            "internetmouse://pair?fp=$fingerprint&code=$code&name=${enc(name)}&host=127.0.0.1&port=${lan.port}" +
                "&pid=$pairingId&tok=$pairingToken&sid=$serverDeviceId&srv=${enc(it)}"
        }

    /** Closes every WebRTC connection, so the phone has to fall back to the relay. */
    fun closeDataChannels() {
        answerers.values.forEach { it.close() }
        answerers.clear()
    }

    /** Closes the device WebSocket and waits until the server has let it go. */
    fun goOffline() {
        val socket = device ?: return
        device = null
        socket.close(1000, "offline")
        deviceClosed.await(5, TimeUnit.SECONDS)
    }

    fun stop() {
        closeDataChannels()
        goOffline()
        lan.shutdown()
    }

    private fun joinServer(base: String) {
        val reg = post(base, "/devices/register", null, JsonObject().apply {
            addProperty("device_id", deviceId)
            addProperty("device_type", "pc")
            addProperty("public_key", Base64.getEncoder().encodeToString(publicKey))
            addProperty("fingerprint", fingerprint)
            addProperty("display_name", name)
        })
        val token = reg.get("access_token").asString
        serverDeviceId = reg.get("server_device_id").asString
        val pairing = post(base, "/pairings", token, JsonObject())
        pairingId = pairing.get("pairing_id").asString
        pairingToken = pairing.get("token").asString

        val opened = CountDownLatch(1)
        deviceClosed = CountDownLatch(1)
        val url = base.replaceFirst("http", "ws") + "/internetmouse/ws/v1/device?token=$token"
        device = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            override fun onMessage(webSocket: WebSocket, text: String) = onServerText(text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onRelayFrame(bytes)
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = deviceClosed.countDown()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                println("PC: conexão com o servidor caiu: ${t.message}")
                opened.countDown()
                deviceClosed.countDown()
            }
        })
        check(opened.await(10, TimeUnit.SECONDS)) { "servidor não abriu o WebSocket" }
    }

    private fun onServerText(text: String) {
        val msg = JsonParser.parseString(text).asJsonObject
        val payload = msg.getAsJsonObject("payload") ?: JsonObject()
        val from = payload.get("fromDeviceId")?.asString.orEmpty()
        when (msg.get("type")?.asString) {
            "SESSION_REQUEST" -> {
                val session = Session("relay $from")
                relaySessions[from] = session
                sendRelay(from, session.challenge())
            }
            "WEBRTC_OFFER" -> {
                answerers.remove(from)?.close()
                val answerer = WebRtcAnswerer(
                    onAnswer = { sdp -> sendSignaling("WEBRTC_ANSWER", from) { addProperty("sdp", sdp) } },
                    onIce = { candidate, mid, index ->
                        sendSignaling("WEBRTC_ICE", from) {
                            addProperty("candidate", candidate)
                            addProperty("sdpMid", mid)
                            addProperty("sdpMLineIndex", index)
                        }
                    },
                    // The data channel carries the same frames as the relay, without the header.
                    onBytes = { bytes -> relaySessions[from]?.handle(bytes) { answerers[from]?.send(it) } },
                )
                answerers[from] = answerer
                answerer.handleOffer(payload.get("sdp").asString)
            }
            "WEBRTC_ICE" -> answerers[from]?.addIce(
                payload.get("candidate").asString,
                payload.get("sdpMid")?.asString ?: "0",
                payload.get("sdpMLineIndex")?.asInt ?: 0,
            )
            "ERROR" -> println("PC: erro do servidor: $payload")
        }
    }

    private fun onRelayFrame(bytes: ByteString) {
        if (bytes.size <= HEADER || bytes[0] != OPCODE) return
        val from = bytes.substring(1, HEADER).string(Charsets.US_ASCII).trimEnd('\u0000')
        relaySessions[from]?.handle(bytes.substring(HEADER).toByteArray()) { sendRelay(from, it) }
    }

    private fun sendRelay(target: String, payload: ByteArray) {
        val frame = byteArrayOf(OPCODE) + target.padEnd(ID_LEN, '\u0000').take(ID_LEN).toByteArray(Charsets.US_ASCII) + payload
        device?.send(frame.toByteString())
    }

    private fun sendSignaling(type: String, target: String, fill: JsonObject.() -> Unit) {
        val payload = JsonObject().apply(fill).apply { addProperty("targetDeviceId", target) }
        device?.send(JsonObject().apply { addProperty("type", type); add("payload", payload) }.toString())
    }

    private fun post(base: String, path: String, token: String?, body: JsonObject): JsonObject {
        val request = Request.Builder().url("$base/internetmouse/api/v1$path")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "$path: HTTP ${response.code}" }
            return JsonParser.parseString(response.body!!.string()).asJsonObject
        }
    }

    private inner class LanSocket : WebSocketListener() {
        private val session = Session("LAN")
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(session.challenge().toByteString())
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            session.handle(bytes.toByteArray()) { webSocket.send(it.toByteString()) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    /** The PC's side of one session; answers go back by the path the message came on. */
    private inner class Session(private val path: String) {
        private val nonce = CryptoSession.generateNonce()
        private val sequence = AtomicLong(0)
        private var crypto: CryptoSession? = null

        fun challenge(): ByteArray = ProtocolCodec.encode(
            SessionChallengeMessage(0, now(), deviceId, publicKey, fingerprint, ProtocolVersion.CURRENT, nonce),
        )

        @Synchronized
        fun handle(bytes: ByteArray, reply: (ByteArray) -> Unit) {
            val session = crypto ?: return respond(bytes)
            val message = session.decrypt(bytes)?.let { runCatching { ProtocolCodec.decode(it) }.getOrNull() } ?: return
            // Input messages are only printed and queued in received; unlike the PC program this
            // stands in for, nothing here moves the pointer or types.
            when (message) {
                is HeartbeatMessage -> return
                is SessionStartMessage -> {
                    println("PC: sessão aceita ($path, app ${message.androidAppVersion})")
                    reply(encrypt(session, SessionAcceptMessage(sequence.incrementAndGet(), now(), ProtocolVersion.APP_VERSION, name)))
                }
                is PingMessage -> reply(encrypt(session, PongMessage(sequence.incrementAndGet(), now(), message.pingId, now())))
                else -> println("PC: ${describe(message)}")
            }
            received.add(message)
        }

        private fun respond(bytes: ByteArray) {
            val response = runCatching { ProtocolCodec.decode(bytes) }.getOrNull() as? SessionResponseMessage ?: return
            if (response.protocolVersion != ProtocolVersion.CURRENT ||
                response.fingerprint != DeviceIdentityHelper.computeFingerprint(response.publicKey)
            ) {
                println("PC: SESSION_RESPONSE recusado ($path)")
                return
            }
            // Both sides derive the same id and key: the nonces are sorted before use.
            val sessionId = CryptoSession.deriveSessionId(nonce, response.nonce)
            crypto = CryptoSession.deriveSession(keyPair.private, response.publicKey, nonce, response.nonce, sessionId)
        }
    }

    private fun encrypt(session: CryptoSession, message: ProtocolMessage) =
        session.encrypt(message.type, ProtocolCodec.encode(message))

    private fun describe(m: ProtocolMessage): String = when (m) {
        is MouseMoveMessage -> "MOUSE_MOVE dx=${m.dx} dy=${m.dy}"
        is MouseButtonMessage -> "MOUSE_BUTTON ${m.button} ${m.action} estado=${m.buttonsState}"
        is MouseWheelMessage -> "MOUSE_WHEEL v=${m.verticalDelta} h=${m.horizontalDelta}"
        is KeyEventMessage -> "KEY_EVENT ${m.action} código=${m.androidKeyCode} scan=${m.androidScanCode}" +
            (if (m.unicodeChar > 0) " '${String(Character.toChars(m.unicodeChar))}'" else "") + " meta=${m.metaState}"
        is KeyboardSettingsMessage -> "KEYBOARD_SETTINGS ${m.mode} ${m.layout} ${m.deviceLabel}"
        else -> m.type.name
    }

    private companion object {
        const val ID_LEN = 36
        const val HEADER = 1 + ID_LEN
        const val OPCODE: Byte = 0x01
        val CODE_CHARS = ('A'..'Z') + ('0'..'9')

        fun now() = System.currentTimeMillis()

        fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }
}
