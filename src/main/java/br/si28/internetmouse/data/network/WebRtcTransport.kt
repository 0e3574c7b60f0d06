/*
 * Implements the Transport interface over a WebRTC data channel, with this side making the offer.
 * connect builds a PeerConnection from the configured ICE servers and opens an ordered channel. It
 * then creates and applies a local offer, passes it to the sendSignaling callback, and suspends
 * until the channel opens or fails. The remote answer and remote ICE candidates come in through
 * handleSignaling, and local candidates go out from PeerObserver. The open flag and the
 * channelOpen deferred are shared by connect, send, disconnect and both observers. The deferred
 * completes only once, so a second connect on the same instance does not wait for a new channel.
 */
package br.si28.internetmouse.data.network

import android.content.Context
import android.util.Log
import br.si28.internetmouse.domain.transport.Transport
import br.si28.internetmouse.protocol.TransportMode
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Transporte por Internet usando WebRTC DataChannel.
 *
 * Fluxo:
 *  1. cria uma oferta SDP e a envia ao PC via [sendSignaling]
 *  2. recebe a answer via [handleSignaling] e, em paralelo, troca candidatos ICE
 *  3. conecta quando o DataChannel abre e propaga [incoming] / [send]
 */
class WebRtcTransport(
    appContext: Context,
    private val iceServers: List<IceServerConfig>,
    private val sendSignaling: (type: String, payload: JSONObject) -> Unit,
) : Transport {

    override val mode: TransportMode = TransportMode.INTERNET
    /**
     * Only ChannelObserver sets this flag, on OPEN; either observer or disconnect clears it.
     */
    override val isConnected: Boolean get() = open.get()

    /** Rota de rede selecionada pelo ICE, ex.: "host <-> srflx" */
    var selectedRoute: String = "desconhecida"
        private set

    /**
     * Every instance shares one process-wide factory, so the native initialization happens once.
     */
    private val factory = sharedFactory(appContext)

    private var peerConnection: PeerConnection? = null
    private var dataChannel: DataChannel? = null

    private val open = AtomicBoolean(false)
    /**
     * Completes with true when the channel opens, or with false on close, failure or disconnect.
     * Only the first completion counts and later calls are ignored, so whichever event comes first
     * decides what connect returns.
     */
    private val channelOpen = CompletableDeferred<Boolean>()
    /**
     * There is no replay, so bytes emitted while nothing is collecting are lost. Once 64 items are
     * buffered for slow collectors, DROP_OLDEST discards the oldest, so tryEmit never has to wait.
     */
    private val incomingFlow = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Called at most once per open period, because both observers guard it with
     * compareAndSet(true, false). It is not called if the channel never opened, or after
     * disconnect, which clears the flag first.
     */
    var onClosed: (() -> Unit)? = null

    override fun incoming(): Flow<ByteArray> = incomingFlow.asSharedFlow()

    /**
     * host and port are not used; everything comes from the constructor. Any exception thrown
     * inside becomes a failed Result.
     */
    override suspend fun connect(host: String, port: Int): Result<Unit> = runCatching {
        val rtcIce = iceServers.map { it.toNativeIceServer() }
        val rtcConfig = PeerConnection.RTCConfiguration(rtcIce).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Candidates keep being gathered after the first round, and each one is sent out
            // through onIceCandidate.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }

        // A null return becomes a failed Result through error(). From this point PeerObserver gets
        // the connection's callbacks.
        val pc = factory.createPeerConnection(rtcConfig, PeerObserver())
            ?: error("Falha ao criar PeerConnection")
        peerConnection = pc

        // The channel is created before the offer so the offer's SDP contains a data section. With
        // negotiated = false, the remote side learns of the channel in-band rather than creating
        // it itself.
        val channel = pc.createDataChannel(
            DATA_CHANNEL_LABEL,
            DataChannel.Init().apply { ordered = true; negotiated = false },
        )
        channel.registerObserver(ChannelObserver(channel))
        dataChannel = channel

        // Cria a oferta e a envia ao PC.
        val offer = createOffer(pc)
        // The local description must be applied before the offer is sent; ICE candidate gathering
        // for it starts from here.
        setLocalDescription(pc, offer)
        // The type string and the "sdp" key must match what the remote side expects.
        sendSignaling("WEBRTC_OFFER", JSONObject().put("sdp", offer.description))
        Log.i(TAG, "WebRTC: oferta enviada")

        // Aguarda o DataChannel abrir (sinaliza via ChannelObserver).
        if (!channelOpen.await()) {
            // Reached when the deferred was completed with false before the channel opened: by a
            // FAILED, CLOSED or DISCONNECTED state, a closing channel, or disconnect. Nothing else
            // ends this wait.
            error("DataChannel não abriu")
        }
    }

    /** Processa uma mensagem de sinalização recebida do PC (answer ou ICE). */
    fun handleSignaling(message: SignalingMessage) {
        // Any other message type is ignored.
        when (message.type) {
            "WEBRTC_ANSWER" -> {
                // optString gives "" for a missing key, so a missing or empty sdp drops the
                // message, as does a call before connect or after disconnect.
                val sdp = message.payload.optString("sdp").ifEmpty { return }
                val pc = peerConnection ?: return
                pc.setRemoteDescription(
                    LoggingSdpObserver("setRemote(answer)"),
                    SessionDescription(SessionDescription.Type.ANSWER, sdp),
                )
                // This is logged right after the request; a failure to apply the answer is logged
                // only by LoggingSdpObserver.
                Log.i(TAG, "WebRTC: answer aplicada")
            }
            "WEBRTC_ICE" -> {
                // A missing sdpMid falls back to "0" and a missing index to 0. With MAXBUNDLE,
                // every stream shares the first transport.
                val candidate = message.payload.optString("candidate").ifEmpty { return }
                val pc = peerConnection ?: return
                pc.addIceCandidate(IceCandidate(
                    message.payload.optString("sdpMid").ifEmpty { "0" },
                    message.payload.optInt("sdpMLineIndex", 0),
                    candidate,
                ))
            }
        }
    }

    override suspend fun send(data: ByteArray): Result<Unit> {
        val channel = dataChannel
        // Both checks are needed: dataChannel is set before the channel opens, and open can drop
        // while the reference is still set.
        if (channel == null || !open.get()) {
            return Result.failure(IllegalStateException("DataChannel não está aberto"))
        }
        // The true flag marks the payload as binary. A false return from send becomes a failed
        // Result rather than an exception.
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(data), true)
        return if (channel.send(buffer)) Result.success(Unit)
        else Result.failure(IllegalStateException("DataChannel send falhou"))
    }

    override suspend fun disconnect() {
        // Clearing open first makes the observers' compareAndSet fail, so a deliberate disconnect
        // does not fire onClosed. Completing with false releases a connect that is still waiting.
        open.set(false)
        channelOpen.complete(false)
        // Each step is wrapped on its own so one failing close does not skip the rest.
        runCatching { dataChannel?.unregisterObserver() }
        runCatching { dataChannel?.close() }
        runCatching { peerConnection?.close() }
        dataChannel = null
        peerConnection = null
        Log.i(TAG, "WebRTC: desconectado")
    }

    /**
     * Turns the callback-based createOffer into a suspend call. The override replaces the base
     * logging, so a failure surfaces only as the exception caught by connect.
     */
    private suspend fun createOffer(pc: PeerConnection): SessionDescription {
        val deferred = CompletableDeferred<SessionDescription>()
        pc.createOffer(object : LoggingSdpObserver("createOffer") {
            override fun onCreateSuccess(description: SessionDescription) {
                deferred.complete(description)
            }
            override fun onCreateFailure(error: String) {
                deferred.completeExceptionally(IllegalStateException("createOffer: $error"))
            }
        }, MediaConstraints())
        return deferred.await()
    }

    /**
     * Same bridge as createOffer: connect resumes only after the local description is actually
     * set.
     */
    private suspend fun setLocalDescription(pc: PeerConnection, description: SessionDescription) {
        val deferred = CompletableDeferred<Unit>()
        pc.setLocalDescription(object : LoggingSdpObserver("setLocalDescription") {
            override fun onSetSuccess() {
                deferred.complete(Unit)
            }
            override fun onSetFailure(error: String) {
                deferred.completeExceptionally(IllegalStateException("setLocalDescription: $error"))
            }
        }, description)
        deferred.await()
    }

    private inner class PeerObserver : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            Log.i(TAG, "WebRTC: candidato local ${candidate.sdp}")
            // These field names are the ones handleSignaling reads for WEBRTC_ICE.
            sendSignaling("WEBRTC_ICE", JSONObject()
                .put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex))
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            Log.i(TAG, "WebRTC: estado $newState")
            when (newState) {
                // All three states end a pending connect with false. DISCONNECTED, which can be
                // temporary, is also treated as closed here.
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.CLOSED,
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    channelOpen.complete(false)
                    if (open.compareAndSet(true, false)) {
                        onClosed?.invoke()
                    }
                }
                else -> Unit
            }
        }

        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
            val local = event.local
            val remote = event.remote
            // host<->host = LAN direta; srflx = host remoto via NAT; relay = TURN.
            selectedRoute = "${candidateType(local)} <-> ${candidateType(remote)}"
            Log.i(TAG, "WebRTC: rota $selectedRoute")
            Log.i(TAG, "WebRTC: par local=${local.sdp} remoto=${remote.sdp}")
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        /**
         * Ignored because this side creates the channel itself.
         */
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private inner class ChannelObserver(private val channel: DataChannel) : DataChannel.Observer {
        override fun onStateChange() {
            when (channel.state()) {
                DataChannel.State.OPEN -> {
                    // The flag is set before the deferred completes, so send and isConnected
                    // already see true when connect resumes.
                    open.set(true)
                    Log.i(TAG, "WebRTC: DataChannel aberto")
                    channelOpen.complete(true)
                }
                // CLOSING and CLOSED can both arrive, but compareAndSet lets only the first one
                // fire onClosed. Completing with false has no effect once the deferred already
                // holds true.
                DataChannel.State.CLOSED, DataChannel.State.CLOSING -> {
                    if (open.compareAndSet(true, false)) {
                        Log.w(TAG, "WebRTC: DataChannel fechado")
                        onClosed?.invoke()
                    }
                    channelOpen.complete(false)
                }
                else -> Unit
            }
        }

        override fun onBufferedAmountChange(previousAmount: Long) = Unit

        override fun onMessage(buffer: DataChannel.Buffer) {
            // Copies the remaining bytes into a new array, so collectors get a ByteArray that is
            // their own.
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data.get(bytes)
            incomingFlow.tryEmit(bytes)
        }
    }

    /**
     * Success does nothing by default, and failures are logged with the stage name. The subclasses
     * in createOffer and setLocalDescription override both.
     */
    private open class LoggingSdpObserver(private val stage: String) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) { Log.e(TAG, "WebRTC $stage falhou: $error") }
        override fun onSetFailure(error: String) { Log.e(TAG, "WebRTC $stage falhou: $error") }
    }

    /**
     * A null username or credential becomes an empty string, as for servers that need no login.
     */
    private fun IceServerConfig.toNativeIceServer(): PeerConnection.IceServer =
        PeerConnection.IceServer.builder(urls)
            .setUsername(username ?: "")
            .setPassword(credential ?: "")
            .createIceServer()

    companion object {
        private const val TAG = "InternetMouse"
        const val DATA_CHANNEL_LABEL = "input"

        @Volatile private var factoryInstance: PeerConnectionFactory? = null

        /** Fábrica única por processo. */
        private fun sharedFactory(context: Context): PeerConnectionFactory {
            // Double-checked locking on the volatile field makes initialize run once. The first
            // caller's application context is the one used.
            return factoryInstance ?: synchronized(this) {
                factoryInstance ?: run {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                            .createInitializationOptions(),
                    )
                    PeerConnectionFactory.builder().createPeerConnectionFactory().also {
                        factoryInstance = it
                    }
                }
            }
        }

        /** Tipo do candidato extraído da linha SDP ("host", "srflx", "relay", ...). */
        private fun candidateType(candidate: IceCandidate): String {
            // The token after "typ" is returned, so a line containing "typ relay" gives "relay".
            // If "typ" is missing or is the last token, the result is "?".
            val parts = candidate.sdp.split(' ')
            val index = parts.indexOf("typ")
            return if (index >= 0 && index + 1 < parts.size) parts[index + 1] else "?"
        }
    }
}
