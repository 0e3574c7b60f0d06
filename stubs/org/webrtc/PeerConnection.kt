// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.RTCStats
import dev.onvoid.webrtc.RTCStatsReport
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import java.util.concurrent.atomic.AtomicReference
import dev.onvoid.webrtc.media.MediaStream as NativeMediaStream

class PeerConnection internal constructor(
    private val native: RTCPeerConnection,
    private val events: Events,
) {

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(native.createDataChannel(label, RTCDataChannelInit().apply {
            ordered = init.ordered
            negotiated = init.negotiated
        }), events)

    /** The constraints carry nothing here: the offer is made with webrtc-java's default options. */
    @Suppress("UNUSED_PARAMETER")
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        native.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) =
                observer.onCreateSuccess(SessionDescription(description))
            override fun onFailure(error: String) = observer.onCreateFailure(error)
        })
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) =
        native.setLocalDescription(description.toNative(), SetObserver(observer))

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) =
        native.setRemoteDescription(description.toNative(), SetObserver(observer))

    /**
     * Android's addIceCandidate returns whether the candidate was added; this returns nothing.
     */
    fun addIceCandidate(candidate: IceCandidate) {
        native.addIceCandidate(candidate.toNative())
        // The peer's checks often arrive before its candidates, so ICE may have connected with the
        // remote end known only as "prflx"; the candidate just added may now name it.
        events.reportSelectedPair()
    }

    fun close() = native.close()

    private class SetObserver(private val observer: SdpObserver) : SetSessionDescriptionObserver {
        override fun onSuccess() = observer.onSetSuccess()
        override fun onFailure(error: String) = observer.onSetFailure(error)
    }

    class IceServer internal constructor(internal val native: RTCIceServer) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(RTCIceServer().also {
                it.urls = urls
                it.username = username
                it.password = password
            })
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    /**
     * webrtc-java always negotiates unified plan and has no continual gathering, so sdpSemantics
     * and continualGatheringPolicy are accepted and left unused. A null policy keeps webrtc-java's
     * default.
     */
    class RTCConfiguration(private val iceServers: List<IceServer>) {
        var sdpSemantics: SdpSemantics? = null
        var continualGatheringPolicy: ContinualGatheringPolicy? = null
        var bundlePolicy: BundlePolicy? = null
        var rtcpMuxPolicy: RtcpMuxPolicy? = null

        internal fun toNative() = dev.onvoid.webrtc.RTCConfiguration().also { config ->
            config.iceServers = iceServers.map { it.native }
            when (bundlePolicy) {
                BundlePolicy.MAXBUNDLE -> config.bundlePolicy = RTCBundlePolicy.MAX_BUNDLE
                null -> Unit
            }
            when (rtcpMuxPolicy) {
                RtcpMuxPolicy.REQUIRE -> config.rtcpMuxPolicy = RTCRtcpMuxPolicy.REQUIRE
                null -> Unit
            }
        }
    }

    enum class SdpSemantics { UNIFIED_PLAN }
    /**
     * Android's enums hold more values: ContinualGatheringPolicy also GATHER_ONCE, BundlePolicy
     * BALANCED and MAXCOMPAT, RtcpMuxPolicy NEGOTIATE; only these are declared.
     */
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    enum class BundlePolicy { MAXBUNDLE }
    enum class RtcpMuxPolicy { REQUIRE }

    // The state enums below mirror webrtc-java's, so each native state maps over by name.
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED,
    }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
    }

    /** Hands webrtc-java's events on to the app's [Observer]. */
    internal class Events(private val observer: Observer) : PeerConnectionObserver {
        /** Set right after the connection is created, before any ICE state can change. */
        @Volatile var native: RTCPeerConnection? = null
        @Volatile private var connected = false
        /** The pair last reported, so a stats reading that changed nothing is not reported again. */
        private val reported = AtomicReference<String>()

        override fun onSignalingChange(state: RTCSignalingState) =
            observer.onSignalingChange(SignalingState.valueOf(state.name))

        override fun onConnectionChange(state: RTCPeerConnectionState) =
            observer.onConnectionChange(PeerConnectionState.valueOf(state.name))

        override fun onIceConnectionChange(state: RTCIceConnectionState) {
            connected = state == RTCIceConnectionState.CONNECTED || state == RTCIceConnectionState.COMPLETED
            observer.onIceConnectionChange(IceConnectionState.valueOf(state.name))
            // Android reports every pair change on its own; here the pair is read only at
            // CONNECTED, after each added candidate and when a data channel opens, so a switch in
            // between goes unreported.
            if (state == RTCIceConnectionState.CONNECTED) reportSelectedPair()
        }

        /**
         * webrtc-java has no selected-pair event, so the pair is read from the stats while connected;
         * [then] runs after that reading.
         */
        fun reportSelectedPair(then: () -> Unit = {}) {
            val pc = native
            if (!connected || pc == null) return then()
            pc.getStats { report ->
                selectedPair(report)?.let { event ->
                    val key = "${event.local.sdp}|${event.remote.sdp}"
                    if (reported.getAndSet(key) != key) observer.onSelectedCandidatePairChanged(event)
                }
                then()
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) =
            observer.onIceConnectionReceivingChange(receiving)

        override fun onIceGatheringChange(state: RTCIceGatheringState) =
            observer.onIceGatheringChange(IceGatheringState.valueOf(state.name))

        override fun onIceCandidate(candidate: RTCIceCandidate) = observer.onIceCandidate(IceCandidate(candidate))

        override fun onIceCandidatesRemoved(candidates: Array<out RTCIceCandidate>) =
            observer.onIceCandidatesRemoved(candidates.map(::IceCandidate).toTypedArray())

        // Media streams never come up on a connection that only carries a data channel, so
        // onAddStream and onRemoveStream are not handed on.
        override fun onAddStream(stream: NativeMediaStream) = Unit
        override fun onRemoveStream(stream: NativeMediaStream) = Unit

        override fun onDataChannel(channel: RTCDataChannel) = observer.onDataChannel(DataChannel(channel))

        override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()

        /** TRANSPORT names the selected CANDIDATE_PAIR, which names its two candidates. */
        private fun selectedPair(report: RTCStatsReport): CandidatePairChangeEvent? {
            val stats = report.stats
            val pairId = stats.values.firstNotNullOfOrNull {
                if (it.type == RTCStatsType.TRANSPORT) it.attributes["selectedCandidatePairId"] else null
            } ?: return null
            val pair = stats[pairId]?.attributes ?: return null
            val local = stats[pair["localCandidateId"]] ?: return null
            val remote = stats[pair["remoteCandidateId"]] ?: return null
            return CandidatePairChangeEvent(candidateOf(local), candidateOf(remote))
        }

        /** A candidate line as SDP writes it, so "typ" is followed by the candidate type. */
        private fun candidateOf(stat: RTCStats): IceCandidate {
            val a = stat.attributes
            // Unlike the candidates Android reports, sdpMid is empty, sdpMLineIndex is 0, and the
            // line always has component 1 and no related address.
            return IceCandidate(
                "",
                0,
                "candidate:${a["foundation"]} 1 ${a["protocol"]} ${a["priority"]} " +
                    "${a["address"]} ${a["port"]} typ ${a["candidateType"]}",
            )
        }
    }
}
