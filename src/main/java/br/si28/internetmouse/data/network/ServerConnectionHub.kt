package br.si28.internetmouse.data.network

import android.util.Log
import br.si28.internetmouse.data.identity.KeystoreIdentity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Holds the phone's own device WebSocket to the server, so the phone shows as online there. A
 * relay session opens its own socket with the same token, so the controller stops this one first.
 */
class ServerConnectionHub(
    private val config: ServerConfig,
    private val identity: KeystoreIdentity,
    private val api: ServerApiClient,
    private val scope: CoroutineScope,
) {
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    @Volatile private var webSocket: WebSocket? = null
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true || webSocket != null) return
        job = scope.launch {
            // A failed registration leaves the phone offline at the server; a relay session
            // registers again on its own.
            val reg = api.ensureRegistered().getOrElse { error ->
                Log.w(TAG, "Hub: registro falhou (${error.message})")
                return@launch
            }
            val request = Request.Builder().url(config.wsDeviceUrl(reg.accessToken)).build()
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.i(TAG, "Hub: dispositivo ${identity.deviceId} online no servidor")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w(TAG, "Hub WS failure code=${response?.code}: ${t.message}")
                    this@ServerConnectionHub.webSocket = null
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    this@ServerConnectionHub.webSocket = null
                }
            })
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        val ws = webSocket
        webSocket = null
        ws?.close(1000, "relay")
    }

    companion object {
        private const val TAG = "InternetMouse"
    }
}
