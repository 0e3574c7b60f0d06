/*
 * Runs one remote-control session with a PC. It picks a transport (a LAN WebSocket, a relay
 * through the server, or AUTO, which tries both), runs an encrypted handshake, and then starts
 * coroutines for sending, receiving, heartbeats, pings and input coalescing. `connect` and
 * `disconnect` hold `connectMutex`, so only one of them sets up or tears down the mutable
 * transport and job fields at a time. Input goes through the `EventCoalescer` or straight onto a
 * bounded outbound channel, and a single send loop drains that channel, encrypting each message.
 * For relay sessions, a background job may move traffic onto a WebRTC data channel through a
 * `SwitchableTransport`, and it falls back to the relay when that channel closes.
 */
package br.si28.internetmouse.data.session

import android.content.Context
import android.util.Log

import br.si28.internetmouse.core.input.EventCoalescer
import br.si28.internetmouse.core.network.LatencyTracker
import br.si28.internetmouse.data.identity.KeystoreIdentity
import br.si28.internetmouse.data.local.PcRepository
import br.si28.internetmouse.data.network.LanWebSocketTransport
import br.si28.internetmouse.data.network.RelayWebSocketTransport
import br.si28.internetmouse.data.network.ServerApiClient
import br.si28.internetmouse.data.network.ServerConfig
import br.si28.internetmouse.data.network.ServerConnectionHub
import br.si28.internetmouse.data.network.SwitchableTransport
import br.si28.internetmouse.data.network.WebRtcTransport
import br.si28.internetmouse.domain.model.ConnectionDiagnostics
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.domain.model.SessionState
import br.si28.internetmouse.domain.transport.Transport
import br.si28.internetmouse.protocol.ButtonAction
import br.si28.internetmouse.protocol.CryptoSession
import br.si28.internetmouse.protocol.HeartbeatMessage
import br.si28.internetmouse.protocol.KeyAction
import br.si28.internetmouse.protocol.KeyEventMessage
import br.si28.internetmouse.protocol.KeyboardLayout
import br.si28.internetmouse.protocol.KeyboardMode
import br.si28.internetmouse.protocol.KeyboardSettingsMessage
import br.si28.internetmouse.protocol.MouseButton
import br.si28.internetmouse.protocol.MouseButtonMessage
import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.MouseWheelMessage
import br.si28.internetmouse.protocol.PingMessage
import br.si28.internetmouse.protocol.PongMessage
import br.si28.internetmouse.protocol.ProtocolCodec
import br.si28.internetmouse.protocol.ProtocolMessage
import br.si28.internetmouse.protocol.ProtocolVersion
import br.si28.internetmouse.protocol.ReleaseAllMessage
import br.si28.internetmouse.protocol.SessionAcceptMessage
import br.si28.internetmouse.protocol.SessionChallengeMessage
import br.si28.internetmouse.protocol.SessionResponseMessage
import br.si28.internetmouse.protocol.SessionStartMessage
import br.si28.internetmouse.protocol.TransportMode

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * When `serverHub` is given, it is stopped every time an internet connection is opened. All jobs
 * are launched in `scope`, so cancelling that scope ends every loop.
 */
class RemoteSessionController(
    private val appContext: Context,
    private val identity: KeystoreIdentity,
    private val pcRepository: PcRepository,
    private val serverApi: ServerApiClient,
    private val serverConfig: ServerConfig,
    private val scope: CoroutineScope,
    private val serverHub: ServerConnectionHub? = null
) {
    /**
     * Shared by every outgoing message except the handshake response, which sends 0. It is never
     * reset, so sequence numbers keep rising across reconnects.
     */
    private val sequenceNumber = AtomicLong(0)
    /**
     * Held for the whole of `connect` and for every `disconnectLocked`, so a teardown can never
     * interleave with a half-built session.
     */
    private val connectMutex = Mutex()
    private val latencyTracker = LatencyTracker()

    /**
     * Replaced on each connect and reset to a fresh, unconnected LAN transport on disconnect, so
     * this field is never null.
     */
    private var transport: Transport = LanWebSocketTransport()
    /**
     * Null until the handshake derives keys. `sendEncrypted` and `handleIncoming` do nothing while
     * it is null.
     */
    private var cryptoSession: CryptoSession? = null

    private val _sessionState = MutableStateFlow(SessionState.DISCONNECTED)
    private val _diagnostics = MutableStateFlow(ConnectionDiagnostics())
    private val _activePc = MutableStateFlow<PcDevice?>(null)
    private val _lastError = MutableStateFlow<String?>(null)

    /**
     * `activeRelay` and `relayAccessToken` are set only by `connectInternet`; `startWebRtcUpgrade`
     * needs both of them.
     */
    private var activeRelay: RelayWebSocketTransport? = null
    private var relayAccessToken: String? = null
    private var webRtcTransport: WebRtcTransport? = null
    private var webRtcJob: Job? = null
    private var signalingJob: Job? = null

    val sessionState: StateFlow<SessionState> = _sessionState.asStateFlow()
    val diagnostics: StateFlow<ConnectionDiagnostics> = _diagnostics.asStateFlow()
    val activePc: StateFlow<PcDevice?> = _activePc.asStateFlow()
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Created at the end of the handshake. Until then, the mouse and key senders do nothing
     * because they call it through `?.`.
     */
    private var coalescer: EventCoalescer? = null
    private var outbound: Channel<ProtocolMessage>? = null
    private var sendJob: Job? = null
    private var heartbeatJob: Job? = null
    private var pingJob: Job? = null
    private var receiveJob: Job? = null
    private var coalesceJob: Job? = null
    /**
     * Counts only sessions whose full setup succeeded; `updateDiagnostics` turns it into a
     * reconnect count.
     */
    private var connectCount = 0

    /**
     * Returns success without doing anything if a session to the same `deviceId` is already
     * connecting, connected or controlling. A session to another PC is torn down first. Transport
     * failures are returned as they are, while handshake failures disconnect and return the caught
     * error.
     */
    suspend fun connect(
        pc: PcDevice,
        mode: TransportMode = TransportMode.AUTO
    ): Result<Unit> = connectMutex.withLock {
        if (_sessionState.value == SessionState.CONNECTING ||
            _sessionState.value == SessionState.CONNECTED ||
            _sessionState.value == SessionState.CONTROLLING
        ) {
            if (_activePc.value?.deviceId == pc.deviceId) {
                Log.i(TAG, "Connect ignorado — já em ${_sessionState.value}")
                return@withLock Result.success(Unit)
            }
            disconnectLocked()
        }

        _lastError.value = null
        _sessionState.value = SessionState.CONNECTING
        _activePc.value = pc

        Log.i(
            TAG,
            "Connect mode=$mode host=${pc.host} vps=${pc.vpsDeviceId}"
        )

        val transportResult = when (mode) {
            TransportMode.LOCAL -> connectLocal(pc)
            TransportMode.INTERNET -> connectInternet(pc)
            TransportMode.AUTO -> connectAuto(pc)
        }

        // `onFailure` is inline, so `return@withLock` leaves `connect` here with the transport
        // failure, before any loop starts.
        transportResult.onFailure { error ->
            val err = error.message ?: "falha no transporte"
            Log.e(TAG, "Transport connect failed: $err", error)
            _lastError.value = err
            _sessionState.value = SessionState.DISCONNECTED
            return@withLock transportResult
        }

        // The order matters. The outbound channel must exist before the handshake creates the
        // coalescer. `startWebRtcUpgrade` must run before the receive loop and heartbeat so that
        // they read from the `SwitchableTransport` that it may install.
        return@withLock runCatching<Unit> {
            startSendLoop()
            performHandshake()
            // Depois do handshake tenta subir para P2P (WebRTC).
            startWebRtcUpgrade()
            startReceiveLoop()
            startHeartbeat()
            startCoalesceLoop()
            connectCount++
            updateDiagnostics()
            Log.i(TAG, "Sessão estabelecida via ${transport.mode}")
        }.onFailure { error ->
            Log.e(TAG, "Handshake/session failed", error)
            _lastError.value = error.message ?: "handshake falhou"
            disconnectLocked()
        }
    }

    /**
     * Tries in this order: internet (if a VPS id exists), then LAN (if a host exists, within 1.5
     * s), then internet once more. For example, with a VPS id and no host, a failed relay is
     * retried a second time. With no VPS id and a LAN failure, it returns the "no VPS" error.
     */
    private suspend fun connectAuto(pc: PcDevice): Result<Unit> {
        if (!pc.vpsDeviceId.isNullOrBlank()) {
            val relay = connectInternet(pc)
            if (relay.isSuccess) {
                Log.i(TAG, "AUTO → INTERNET (vps=${pc.vpsDeviceId})")
                return relay
            }
            Log.w(TAG, "AUTO internet falhou, tentando LAN: ${relay.exceptionOrNull()?.message}")
        }

        val host = pc.host
        if (host != null) {
            val lan = LanWebSocketTransport()
            // `withTimeoutOrNull` gives null on timeout, which the `== true` check treats like a
            // failed connect. `isConnected` must also hold.
            val lanResult = withTimeoutOrNull(1_500) { lan.connect(host, pc.port) }
            if (lanResult?.isSuccess == true && lan.isConnected) {
                transport = lan
                Log.i(TAG, "AUTO → LAN $host:${pc.port}")
                return Result.success(Unit)
            }
            // The unused LAN socket is closed, and any error from closing it is ignored.
            runCatching { lan.disconnect() }
        }

        if (pc.vpsDeviceId.isNullOrBlank()) {
            return Result.failure(IllegalStateException("Sem VPS e LAN indisponível"))
        }
        return connectInternet(pc)
    }

    private suspend fun connectLocal(pc: PcDevice): Result<Unit> {
        val host = pc.host
            ?: return Result.failure(IllegalArgumentException("Host required for LAN"))
        transport = LanWebSocketTransport()
        Log.i(TAG, "Connecting LAN to $host:${pc.port}")
        return transport.connect(host, pc.port)
    }

    /**
     * `ensureRegistered` supplies the access token. If it fails, `getOrElse` returns its failure
     * from this function before any relay is created. The token is kept for fetching ICE servers
     * later.
     */
    private suspend fun connectInternet(pc: PcDevice): Result<Unit> {
        val vpsDeviceId = pc.vpsDeviceId
            ?: return Result.failure(IllegalArgumentException("vpsDeviceId required for internet mode"))
        // Para o hub do servidor antes de abrir o relay.
        serverHub?.stop()
        val token = serverApi.ensureRegistered().getOrElse { error -> return Result.failure(error) }
        val relay = RelayWebSocketTransport(serverConfig, token.accessToken, vpsDeviceId)
        transport = relay
        activeRelay = relay
        relayAccessToken = token.accessToken
        Log.i(TAG, "Connecting relay to VPS device $vpsDeviceId")
        return relay.connect("", 0)
    }

    /**
     * Reads the first frame in plain form as the challenge, answers with this device's identity
     * and a fresh nonce, and derives the session keys from both nonces. It then sends an encrypted
     * `SessionStart` and waits for an encrypted `SessionAccept`. It throws on a timeout, an empty
     * frame, a frame that is not a challenge, or a protocol version mismatch.
     */
    private suspend fun performHandshake() {
        Log.i(TAG, "Handshake: aguardando SESSION_CHALLENGE via ${transport.mode}")
        val challengeBytes = withTimeout(15_000) {
            transport.incoming().first()
        }
        clearTransportReplay()
        // An empty first frame is treated as the PC not being online at the VPS.
        if (challengeBytes.isEmpty()) {
            throw IllegalStateException("PC offline na VPS — confirme 'VPS online' no Windows")
        }
        val challenge = ProtocolCodec.decode(challengeBytes) as? SessionChallengeMessage
            ?: throw IllegalStateException(
                "Resposta inesperada no handshake (${challengeBytes.size} bytes)"
            )

        if (challenge.protocolVersion != ProtocolVersion.CURRENT) {
            throw IllegalStateException("Incompatible protocol version")
        }

        val clientNonce = CryptoSession.generateNonce()
        val response = SessionResponseMessage(
            sequenceNumber = 0,
            timestampMs = System.currentTimeMillis(),
            deviceId = identity.deviceId,
            publicKey = identity.publicKeyBytes,
            fingerprint = identity.fingerprint,
            protocolVersion = ProtocolVersion.CURRENT,
            nonce = clientNonce
        )
        // The response goes out unencrypted, because no keys exist yet. A failed send throws and
        // aborts the handshake.
        transport.send(ProtocolCodec.encode(response)).getOrThrow()
        Log.i(TAG, "Handshake: SESSION_RESPONSE enviado")

        val sessionId = CryptoSession.deriveSessionId(challenge.nonce, clientNonce)
        val crypto = CryptoSession.deriveSession(
            localPrivateKey = identity.privateKey,
            remotePublicKeyBytes = challenge.publicKey,
            nonceA = challenge.nonce,
            nonceB = clientNonce,
            sessionId = sessionId
        )
        // This must be set before `sendEncrypted(start)`, which silently drops messages while
        // `cryptoSession` is null; the wait for the accept would then time out.
        cryptoSession = crypto

        val start = SessionStartMessage(
            sequenceNumber = nextSequence(),
            timestampMs = System.currentTimeMillis(),
            androidAppVersion = ProtocolVersion.APP_VERSION
        )
        sendEncrypted(start)

        // Frames that fail to decrypt or decode to anything other than an accept are skipped until
        // the 10 s timeout.
        val accept = withTimeout(10_000) {
            transport.incoming().mapNotNull { bytes ->
                val plaintext = crypto.decrypt(bytes) ?: return@mapNotNull null
                ProtocolCodec.decode(plaintext) as? SessionAcceptMessage
            }.first()
        }

        _sessionState.value = SessionState.CONNECTED
        // The PC is saved under the name the accept reports.
        _activePc.value?.let { pc ->
            pcRepository.save(pc.copy(displayName = accept.pcName))
        }
        clearTransportReplay()
        Log.i(TAG, "SESSION_ACCEPT OK — conectado a ${accept.pcName}")

        // The coalescer's output goes to the outbound channel, so coalesced input is sent by the
        // send loop in order.
        coalescer = EventCoalescer { msg -> enqueueOutbound(msg) }
    }

    /**
     * Início da migração para P2P. Se o relay e o token estão disponíveis, sobe em
     * paralelo o WebRTC (sinalização via servidor) e, quando o datachannel abre, migra a
     * sessão para ele. Se falhar, a sessão segue pelo relay sem interrupção.
     */
    private fun startWebRtcUpgrade() {
        // Runs only when the current transport is the relay object itself, which means a
        // successful `connectInternet`. LAN sessions skip the upgrade.
        val relay = activeRelay ?: return
        val token = relayAccessToken ?: return
        val currentTransport = transport
        if (currentTransport !== relay) return

        // Envolve o relay já conectado e autenticado: o fallback é a própria conexão.
        val switchable = SwitchableTransport(relay, scope)
        transport = switchable
        _diagnostics.value = _diagnostics.value.copy(transportDetail = "relay VPS")

        // Runs apart from `connect`, which returns without waiting for this job. If the ICE
        // servers cannot be fetched, the session simply stays on the relay.
        webRtcJob = scope.launch {
            val servers = serverApi.fetchIceServers(token).getOrElse { error ->
                Log.w(TAG, "WebRTC: sem iceServers (${error.message}) — seguindo pelo relay")
                return@launch
            }
            Log.i(TAG, "WebRTC: iceServers=${servers.joinToString { it.urls.joinToString() }}")
            // Outgoing WebRTC signaling is carried over the relay connection.
            val webrtc = WebRtcTransport(appContext, servers) { kind, payload ->
                relay.sendSignaling(kind, payload)
            }
            webRtcTransport = webrtc

            // Mensagens de sinalização vindas do relay seguem para o WebRTC.
            signalingJob = scope.launch {
                collectRelaySignaling(relay, webrtc)
            }
            // Each close triggers a fallback; `fallBackToRelay` ignores the call unless WebRTC is
            // currently active.
            webrtc.onClosed = { scope.launch { fallBackToRelay(relay, switchable) } }

            // A timeout yields null and is treated like a failed negotiation.
            val connected = withTimeoutOrNull(WEBRTC_TIMEOUT_MS) { connectWebRtc(webrtc) }
            if (connected?.isSuccess == true) {
                switchable.switchTo(webrtc)
                _diagnostics.value = _diagnostics.value.copy(
                    transportDetail = "P2P ${webrtc.selectedRoute}"
                )
                Log.i(TAG, "WebRTC: sessão migrada para P2P (${webrtc.selectedRoute})")
            } else {
                // The job and references are dropped here, so `disconnectLocked` will not
                // disconnect this WebRTC transport a second time.
                Log.w(TAG, "WebRTC: negociação falhou — seguindo pelo relay")
                signalingJob?.cancel()
                signalingJob = null
                webRtcTransport = null
                runCatching { webrtc.disconnect() }
            }
        }
    }

    /**
     * The type check makes repeated or early close callbacks no-ops. For example, a close that
     * arrives before `switchTo(webrtc)` leaves the relay active.
     */
    internal suspend fun fallBackToRelay(relay: RelayWebSocketTransport, switchable: SwitchableTransport) {
        if (switchable.activeTransport !is WebRtcTransport) return
        switchable.switchTo(relay)
        _diagnostics.value = _diagnostics.value.copy(transportDetail = "relay VPS (WebRTC caiu)")
        Log.w(TAG, "WebRTC caiu — voltando para o relay")
    }

    private fun startSendLoop() {
        // With 256 slots and `DROP_OLDEST`, sending never suspends or fails while the channel is
        // open. A 257th unsent message pushes out the oldest one. A single consumer keeps the
        // order.
        val channel = Channel<ProtocolMessage>(OUTBOUND_CAPACITY, BufferOverflow.DROP_OLDEST)
        outbound = channel
        sendJob = scope.launch {
            // Esvazia a fila de saída cifrando cada mensagem.
            for (message in channel) {
                // The result of `transport.send` is ignored, so a failed send drops that message
                // and the loop goes on.
                sendEncrypted(message)
            }
        }
    }

    /**
     * The `trySend` result is ignored. Messages are dropped when there is no channel, which is
     * before setup and after disconnect.
     */
    private fun enqueueOutbound(message: ProtocolMessage) {
        outbound?.trySend(message)
    }

    /**
     * Only LAN and relay transports are matched; a `SwitchableTransport` or WebRTC transport is
     * left alone.
     */
    private fun clearTransportReplay() {
        val current = transport
        when (current) {
            is LanWebSocketTransport -> current.clearReplay()
            is RelayWebSocketTransport -> current.clearReplay()
        }
    }

    /**
     * Collects from whichever transport is current when the coroutine starts; a later change of
     * the `transport` field is not picked up.
     */
    private fun startReceiveLoop() {
        receiveJob = scope.launch {
            transport.incoming().collect { encrypted ->
                handleIncoming(encrypted)
            }
        }
    }

    /**
     * Frames are dropped when there are no keys or when decryption returns null. Any accept sets
     * the state to CONNECTED, even during CONTROLLING. Every decrypted message refreshes the
     * diagnostics, including `lastMessageMs`.
     */
    internal suspend fun handleIncoming(data: ByteArray) {
        val crypto = cryptoSession ?: return
        val plaintext = crypto.decrypt(data) ?: return
        when (val message = ProtocolCodec.decode(plaintext)) {
            is SessionAcceptMessage -> {
                _sessionState.value = SessionState.CONNECTED
                _activePc.value?.let { pc ->
                    pcRepository.save(pc.copy(displayName = message.pcName))
                }
                // Heartbeat pode ter começado antes do ACCEPT; não reiniciar.
                if (heartbeatJob?.isActive != true) {
                    startHeartbeat()
                }
            }
            is PongMessage -> {
                // `recordPong` returns the latest round-trip sample, which is paired with the
                // running average.
                val sample = latencyTracker.recordPong()
                val avg = latencyTracker.averageRttMs
                _diagnostics.value = _diagnostics.value.copy(
                    rttMs = sample,
                    avgRttMs = avg
                )
                Log.i(
                    TAG,
                    "RTT ${sample}ms (média ${avg}ms) via ${_diagnostics.value.transportDetail}"
                )
            }
            is HeartbeatMessage -> Unit
            else -> Unit
        }
        updateDiagnostics()
    }

    private fun startHeartbeat() {
        // INTERNET mode sends a heartbeat every 1.5 s and every other mode every 0.5 s, based on
        // the transport's mode when the heartbeat starts.
        val heartbeatInterval = when (transport.mode) {
            TransportMode.INTERNET -> 1_500L
            else -> 500L
        }
        heartbeatJob = scope.launch {
            // Both loops end for good once the transport reports itself disconnected; nothing
            // restarts them within the same session.
            while (isActive && transport.isConnected) {
                enqueueOutbound(
                    HeartbeatMessage(nextSequence(), System.currentTimeMillis())
                )
                delay(heartbeatInterval)
            }
        }
        pingJob = scope.launch {
            while (isActive && transport.isConnected) {
                sendPing()
                delay(PING_INTERVAL_MS)
            }
        }
    }

    /**
     * Flushes the coalescer on a fixed window. The loop keeps running until disconnect, even while
     * the coalescer is null.
     */
    private fun startCoalesceLoop() {
        coalesceJob = scope.launch {
            while (isActive) {
                delay(EventCoalescer.DEFAULT_WINDOW_MS)
                coalescer?.flush()
            }
        }
    }

    /**
     * Moves only from CONNECTED; any other state is left as it is.
     */
    fun startControl() {
        if (_sessionState.value == SessionState.CONNECTED) {
            _sessionState.value = SessionState.CONTROLLING
        }
    }

    /**
     * This bypasses the coalescer and is accepted in both CONNECTED and CONTROLLING.
     */
    fun sendKeyboardSettings(mode: KeyboardMode, layout: KeyboardLayout, deviceLabel: String) {
        if (_sessionState.value != SessionState.CONTROLLING &&
            _sessionState.value != SessionState.CONNECTED
        ) {
            return
        }
        enqueueOutbound(
            KeyboardSettingsMessage(
                sequenceNumber = nextSequence(),
                timestampMs = System.currentTimeMillis(),
                mode = mode,
                layout = layout,
                deviceLabel = deviceLabel
            )
        )
        Log.i(TAG, "KEYBOARD_SETTINGS mode=$mode layout=$layout device=$deviceLabel")
    }

    /**
     * Flushing first puts pending input into the channel ahead of the release-all message.
     * Release-all is enqueued whatever the state.
     */
    fun stopControl() {
        coalescer?.flush()
        enqueueOutbound(ReleaseAllMessage(nextSequence(), System.currentTimeMillis()))
        if (_sessionState.value == SessionState.CONTROLLING) {
            _sessionState.value = SessionState.CONNECTED
        }
    }

    fun releaseAllInputs() {
        coalescer?.flush()
        enqueueOutbound(ReleaseAllMessage(nextSequence(), System.currentTimeMillis()))
    }

    /**
     * Only in CONTROLLING. `toShort` keeps the low 16 bits, so a `dx` of 40000 arrives as -25536.
     */
    fun sendMouseMove(dx: Int, dy: Int) {
        if (_sessionState.value != SessionState.CONTROLLING) return
        coalescer?.enqueue(
            MouseMoveMessage(
                sequenceNumber = nextSequence(),
                timestampMs = System.currentTimeMillis(),
                dx = dx.toShort(),
                dy = dy.toShort()
            )
        )
    }

    fun sendMouseButton(button: MouseButton, action: ButtonAction, buttonsState: Byte) {
        if (_sessionState.value != SessionState.CONTROLLING) return
        coalescer?.enqueue(
            MouseButtonMessage(nextSequence(), System.currentTimeMillis(), button, action, buttonsState)
        )
    }

    fun sendMouseWheel(v: Short, h: Short) {
        if (_sessionState.value != SessionState.CONTROLLING) return
        coalescer?.enqueue(
            MouseWheelMessage(nextSequence(), System.currentTimeMillis(), v, h)
        )
    }

    fun sendKeyEvent(
        action: KeyAction,
        keyCode: Int,
        scanCode: Int,
        unicodeChar: Int,
        metaState: Int,
        repeatCount: Int,
        deviceId: Int
    ) {
        if (_sessionState.value != SessionState.CONTROLLING) return
        coalescer?.enqueue(
            KeyEventMessage(
                sequenceNumber = nextSequence(),
                timestampMs = System.currentTimeMillis(),
                action = action,
                androidKeyCode = keyCode,
                androidScanCode = scanCode,
                unicodeChar = unicodeChar,
                metaState = metaState,
                repeatCount = repeatCount,
                deviceId = deviceId
            )
        )
    }

    /**
     * Recording the send time before taking the id pairs this ping with the next `recordPong`.
     * This can be called in any state; with no channel, the ping is dropped.
     */
    fun sendPing() {
        latencyTracker.recordPingSent()
        enqueueOutbound(
            PingMessage(
                sequenceNumber = nextSequence(),
                timestampMs = System.currentTimeMillis(),
                pingId = latencyTracker.nextPingId()
            )
        )
    }

    /**
     * Returns at once. The teardown waits for the mutex, so it runs after any `connect` that is in
     * progress.
     */
    fun disconnect() {
        scope.launch {
            connectMutex.withLock { disconnectLocked() }
        }
    }

    /**
     * The current objects are captured first because the fields are reset before the disconnect
     * calls. The channel is closed before the send job is cancelled. `connectCount` is kept, so
     * reconnects are still counted.
     */
    private suspend fun disconnectLocked() {
        val currentTransport = transport
        val currentRelay = activeRelay
        val currentWebRtc = webRtcTransport

        receiveJob?.cancel()
        heartbeatJob?.cancel()
        pingJob?.cancel()
        coalesceJob?.cancel()
        webRtcJob?.cancel()
        signalingJob?.cancel()
        outbound?.close()
        sendJob?.cancel()
        receiveJob = null
        heartbeatJob = null
        pingJob = null
        coalesceJob = null
        sendJob = null
        webRtcJob = null
        signalingJob = null
        outbound = null
        coalescer = null
        cryptoSession = null
        activeRelay = null
        relayAccessToken = null
        webRtcTransport = null
        transport = LanWebSocketTransport()
        _sessionState.value = SessionState.DISCONNECTED
        _activePc.value = null
        _diagnostics.value = _diagnostics.value.copy(transportDetail = "", webSocketConnected = false)

        // After a WebRTC upgrade, this is the `SwitchableTransport`, so the relay and WebRTC
        // transports are separate objects and are each disconnected below.
        runCatching { currentTransport.disconnect() }
        // The identity checks stop the same object from being disconnected twice. For example, on
        // a plain relay session, `currentRelay` is `currentTransport`.
        if (currentWebRtc !== currentTransport) {
            runCatching { currentWebRtc?.disconnect() }
        }
        if (currentRelay !== currentTransport) {
            runCatching { currentRelay?.disconnect() }
        }
        Log.i(TAG, "Disconnected")
    }

    /**
     * Does nothing without keys. The message type goes to `encrypt` with the encoded bytes. The
     * send result is not checked.
     */
    internal suspend fun sendEncrypted(message: ProtocolMessage) {
        val crypto = cryptoSession ?: return
        val encoded = ProtocolCodec.encode(message)
        val encrypted = crypto.encrypt(message.type, encoded)
        transport.send(encrypted)
    }

    /**
     * The first call returns 1, so the handshake response's 0 is never reused.
     */
    private fun nextSequence(): Long = sequenceNumber.incrementAndGet()

    /**
     * `reconnectCount` is `connectCount` minus one, with a floor of zero. Before any success, 0 -
     * 1 becomes 0, and after three sessions it shows 2. `localIp` is empty unless the transport is
     * the LAN one.
     */
    private fun updateDiagnostics() {
        _diagnostics.value = _diagnostics.value.copy(
            transportMode = transport.mode,
            webSocketConnected = transport.isConnected,
            lastMessageMs = System.currentTimeMillis(),
            mdnsFound = _activePc.value?.isOnline == true,
            localIp = (transport as? LanWebSocketTransport)?.localIp.orEmpty(),
            reconnectCount = (connectCount - 1).coerceAtLeast(0)
        )
    }

    companion object {
        private const val TAG = "InternetMouse"
        private const val OUTBOUND_CAPACITY = 256
        private const val PING_INTERVAL_MS = 2_000L
        private const val WEBRTC_TIMEOUT_MS = 15_000L
    }

}
