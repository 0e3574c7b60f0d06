/*
 * Carries binary packets and JSON signaling to one target device through a relay over a single
 * OkHttp WebSocket. connect opens the socket, announces the target with SESSION_REQUEST and
 * resumes once the socket opens or fails. After that, send wraps each packet in an opcode and
 * device-id header. The listener routes binary frames with that header into incomingFlow and
 * WebRTC offer, answer and ICE envelopes into signalingFlow, and it logs relay errors. The
 * connected flag and the webSocket field are shared between caller coroutines and listener
 * callbacks, and callbacks from a socket that has since been replaced leave them untouched.
 */
package br.si28.internetmouse.data.network

import android.util.Log
import br.si28.internetmouse.domain.transport.Transport
import br.si28.internetmouse.protocol.TransportMode
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class RelayWebSocketTransport(
    private val config: ServerConfig,
    private val accessToken: String,
    private val targetDeviceId: String,
) : Transport {

    override val mode: TransportMode = TransportMode.INTERNET

    /**
     * A read timeout of zero disables read timeouts, so an idle relay socket stays open; the
     * 20-second ping keeps it alive and lets OkHttp report a dead link through onFailure.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Fixed 36-byte target id for the frame header: shorter ids are padded with NUL and longer
     * ones are cut, so "abc" becomes those three bytes plus 33 zero bytes.
     */
    private val targetIdBytes = targetDeviceId.padEnd(DEVICE_ID_LEN, '\u0000')
        .take(DEVICE_ID_LEN)
        .toByteArray(Charsets.US_ASCII)

    private val connected = AtomicBoolean(false)
    private var webSocket: WebSocket? = null

    /**
     * replay = 1 hands a late collector the latest packet, including the empty peer-offline
     * marker; connect, disconnect and clearReplay reset it so a packet from an earlier session is
     * not replayed. DROP_OLDEST means tryEmit never fails and instead drops the oldest buffered
     * item once a slow collector falls 64 behind.
     */
    private val incomingFlow = MutableSharedFlow<ByteArray>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * There is no replay here, so signaling that arrives while nobody is collecting is lost.
     */
    private val signalingFlow = MutableSharedFlow<SignalingMessage>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override val isConnected: Boolean get() = connected.get()
    override fun incoming(): Flow<ByteArray> = incomingFlow.asSharedFlow()
    fun signaling(): Flow<SignalingMessage> = signalingFlow.asSharedFlow()

    /**
     * payload.put adds targetDeviceId to the caller's own JSONObject before sendJson wraps it in
     * the type/payload envelope.
     */
    fun sendSignaling(type: String, payload: JSONObject) {
        sendJson(type, payload.put("targetDeviceId", targetDeviceId))
    }

    override suspend fun connect(host: String, port: Int): Result<Unit> =
        suspendCancellableCoroutine { cont ->
            incomingFlow.resetReplayCache()
            // Any previous socket is cancelled and the state reset before a new one opens, so
            // calling connect again acts as a reconnect.
            webSocket?.cancel()
            webSocket = null
            connected.set(false)
            // Only the first of onOpen or onFailure resumes the continuation; a failure after a
            // successful open just clears connected.
            val resumed = AtomicBoolean(false)

            val url = config.wsDeviceUrl(accessToken)
            // The query string carries the access token, so it is left out of the log
            Log.i(TAG, "Relay WS connect ${url.substringBefore('?')} target=$targetDeviceId")

            val request = Request.Builder().url(url).build()
            val ws = client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        connected.set(true)
                        Log.i(TAG, "Relay WS open — enviando SESSION_REQUEST")
                        // sendJson reads the webSocket field, not this callback's socket
                        // parameter.
                        sendJson(
                            "SESSION_REQUEST",
                            JSONObject().put("targetDeviceId", targetDeviceId),
                        )
                        if (resumed.compareAndSet(false, true) && cont.isActive) {
                            cont.resume(Result.success(Unit))
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        handleJsonMessage(text)
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        handleBinaryMessage(bytes)
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        Log.e(TAG, "Relay WS failure code=${response?.code}", t)
                        // A socket replaced by a reconnect leaves the current one's state alone.
                        if (this@RelayWebSocketTransport.webSocket === webSocket) connected.set(false)
                        if (resumed.compareAndSet(false, true) && cont.isActive) {
                            cont.resume(Result.failure(t))
                        }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        Log.w(TAG, "Relay WS closed code=$code reason=$reason")
                        // After disconnect or a reconnect the field no longer points at this
                        // socket, so the close of an old socket changes nothing.
                        if (this@RelayWebSocketTransport.webSocket !== webSocket) return
                        connected.set(false)
                        this@RelayWebSocketTransport.webSocket = null
                    }
                },
            )
            // The socket is stored after newWebSocket returns, and the identity checks in the
            // callbacks compare against it.
            webSocket = ws

            // If the caller is cancelled before the socket opens or fails, the pending socket is
            // cancelled as well.
            cont.invokeOnCancellation {
                Log.w(TAG, "Relay connect cancelled")
                connected.set(false)
                ws.cancel()
            }
        }

    private fun handleBinaryMessage(bytes: ByteString) {
        // Only frames longer than the 37-byte header that start with opcode 0x01 are accepted: a
        // header-only 37-byte frame is dropped, and a 42-byte frame yields a 5-byte packet.
        if (bytes.size <= RELAY_HEADER_LEN || bytes[0] != RELAY_OPCODE) return
        val payload = bytes.substring(RELAY_HEADER_LEN).toByteArray()
        incomingFlow.tryEmit(payload)
    }

    private fun handleJsonMessage(text: String) {
        // Text that is not valid JSON is ignored.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (val type = json.optString("type")) {
            "ERROR" -> {
                val payload = json.optJSONObject("payload")
                // If the payload object is missing, code and message become empty strings and only
                // the log line runs.
                val code = payload?.optString("code").orEmpty()
                val message = payload?.optString("message").orEmpty()
                Log.e(TAG, "Relay ERROR $code: $message")
                if (code == "PEER_OFFLINE") {
                    // An empty packet tells consumers the peer is gone
                    incomingFlow.tryEmit(ByteArray(0))
                }
            }
            in SIGNALING_TYPES -> {
                // A missing payload becomes an empty JSONObject, so collectors always receive a
                // non-null payload.
                signalingFlow.tryEmit(
                    SignalingMessage(
                        type = type,
                        payload = json.optJSONObject("payload") ?: JSONObject(),
                    ),
                )
            }
            else -> Log.d(TAG, "Relay msg type=$type")
        }
    }

    private fun sendJson(type: String, payload: JSONObject) {
        val envelope = JSONObject().put("type", type).put("payload", payload)
        // A null socket counts as a failed send, and the failure is only logged; the caller is not
        // told.
        val ok = webSocket?.send(envelope.toString()) ?: false
        if (!ok) Log.e(TAG, "Falha ao enviar $type")
    }

    override suspend fun send(data: ByteArray): Result<Unit> {
        // Checks only that a socket reference exists, not the connected flag.
        val ws = webSocket ?: return Result.failure(IllegalStateException("Not connected"))
        // Frame layout: opcode (1 byte) + target device id (36 ASCII bytes) + payload
        val frame = ByteArray(RELAY_HEADER_LEN + data.size)
        frame[0] = RELAY_OPCODE
        targetIdBytes.copyInto(frame, destinationOffset = 1)
        data.copyInto(frame, destinationOffset = RELAY_HEADER_LEN)
        // For example, a 5-byte packet becomes a 42-byte frame; if OkHttp refuses the message,
        // send returns false and the caller gets "Send failed".
        val ok = ws.send(frame.toByteString())
        return if (ok) Result.success(Unit) else Result.failure(IllegalStateException("Send failed"))
    }

    override suspend fun disconnect() {
        connected.set(false)
        val ws = webSocket
        // The field is cleared before close, so the onClosed that follows fails its identity check
        // and leaves the state as set here.
        webSocket = null
        incomingFlow.resetReplayCache()
        // 1000 is the WebSocket normal-closure code.
        ws?.close(1000, "disconnect")
        Log.i(TAG, "Relay disconnect")
    }

    fun clearReplay() {
        incomingFlow.resetReplayCache()
    }

    companion object {
        private const val TAG = "InternetMouse"
        private const val DEVICE_ID_LEN = 36
        private const val RELAY_HEADER_LEN = 1 + DEVICE_ID_LEN
        private const val RELAY_OPCODE: Byte = 0x01

        private val SIGNALING_TYPES = setOf(
            "WEBRTC_OFFER",
            "WEBRTC_ANSWER",
            "WEBRTC_ICE",
        )
    }
}
