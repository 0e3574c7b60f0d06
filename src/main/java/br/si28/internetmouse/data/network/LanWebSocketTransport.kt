package br.si28.internetmouse.data.network

import android.util.Log
import br.si28.internetmouse.domain.transport.Transport
import br.si28.internetmouse.protocol.TransportMode
import java.net.DatagramSocket
import java.net.InetAddress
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

/**
 * LAN transport: a WebSocket straight to the PC. Each binary frame is one protocol packet as is,
 * without the relay header.
 */
class LanWebSocketTransport : Transport {

    override val mode: TransportMode = TransportMode.LOCAL

    /** This phone's address on the socket to the PC, for diagnostics; null until connected. */
    @Volatile var localIp: String? = null
        private set

    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val connected = AtomicBoolean(false)
    private var webSocket: WebSocket? = null

    private val incomingFlow = MutableSharedFlow<ByteArray>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override val isConnected: Boolean get() = connected.get()
    override fun incoming(): Flow<ByteArray> = incomingFlow.asSharedFlow()

    override suspend fun connect(host: String, port: Int): Result<Unit> =
        suspendCancellableCoroutine { cont ->
            incomingFlow.resetReplayCache()
            webSocket?.cancel()
            webSocket = null
            connected.set(false)
            val resumed = AtomicBoolean(false)

            val url = "ws://$host:$port/"
            Log.i(TAG, "LAN WS connect $url")

            val request = Request.Builder().url(url).build()
            val ws = client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        connected.set(true)
                        // OkHttp hides the WebSocket's socket; a UDP socket connected to the same
                        // address (which sends nothing) shows the local address the route uses.
                        localIp = runCatching {
                            DatagramSocket().use {
                                it.connect(InetAddress.getByName(host), port)
                                it.localAddress.hostAddress
                            }
                        }.getOrNull()
                        Log.i(TAG, "LAN WS open local=$localIp")
                        if (resumed.compareAndSet(false, true) && cont.isActive) {
                            cont.resume(Result.success(Unit))
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        incomingFlow.tryEmit(bytes.toByteArray())
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        Log.e(TAG, "LAN WS failure code=${response?.code}", t)
                        // A socket replaced by a reconnect leaves the current one's state alone.
                        if (this@LanWebSocketTransport.webSocket === webSocket) connected.set(false)
                        if (resumed.compareAndSet(false, true) && cont.isActive) {
                            cont.resume(Result.failure(t))
                        }
                    }

                    // The PC closing its side ends the session here, so the heartbeat loops stop
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        if (this@LanWebSocketTransport.webSocket === webSocket) connected.set(false)
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        Log.w(TAG, "LAN WS closed code=$code reason=$reason")
                        if (this@LanWebSocketTransport.webSocket !== webSocket) return
                        connected.set(false)
                        this@LanWebSocketTransport.webSocket = null
                    }
                },
            )
            webSocket = ws

            cont.invokeOnCancellation {
                Log.w(TAG, "LAN connect cancelled")
                connected.set(false)
                ws.cancel()
            }
        }

    override suspend fun send(data: ByteArray): Result<Unit> {
        val ws = webSocket ?: return Result.failure(IllegalStateException("Not connected"))
        val ok = ws.send(data.toByteString())
        return if (ok) Result.success(Unit) else Result.failure(IllegalStateException("Send failed"))
    }

    override suspend fun disconnect() {
        connected.set(false)
        val ws = webSocket
        webSocket = null
        incomingFlow.resetReplayCache()
        ws?.close(1000, "disconnect")
        Log.i(TAG, "LAN disconnect")
    }

    fun clearReplay() {
        incomingFlow.resetReplayCache()
    }

    companion object {
        private const val TAG = "InternetMouse"
    }
}
