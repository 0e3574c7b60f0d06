// Part of the PC stand-in: answers the phone's WebRTC offer with webrtc-java, trickles ICE both
// ways and carries the bytes of the data channel that the phone opens. Plain JVM, no android.*.
package standin.pc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.nio.ByteBuffer

class WebRtcAnswerer(
    private val onAnswer: (sdp: String) -> Unit,
    private val onIce: (candidate: String, sdpMid: String, sdpMLineIndex: Int) -> Unit,
    private val onBytes: (ByteArray) -> Unit,
) {
    @Volatile private var channel: RTCDataChannel? = null

    /**
     * The phone may send candidates ahead of its offer (it sends the offer once its local
     * description is set, and gathering has started by then), so they wait here until the offer
     * is applied; null once it is.
     */
    private var early: MutableList<RTCIceCandidate>? = mutableListOf()

    private val pc = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) =
            onIce(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)

        override fun onDataChannel(dataChannel: RTCDataChannel) {
            dataChannel.registerObserver(object : RTCDataChannelObserver {
                override fun onBufferedAmountChange(previousAmount: Long) = Unit
                override fun onStateChange() = Unit
                override fun onMessage(buffer: RTCDataChannelBuffer) {
                    // The native buffer is only valid during this call.
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    onBytes(bytes)
                }
            })
            channel = dataChannel
        }
    })

    fun handleOffer(sdp: String) {
        pc.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp), done("setRemote(offer)") {
            synchronized(this) { early.also { early = null } }?.forEach(pc::addIceCandidate)
            pc.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(answer: RTCSessionDescription) {
                    // Sent before setLocalDescription starts gathering, so the phone has the answer
                    // before any of our candidates reach it.
                    onAnswer(answer.sdp)
                    pc.setLocalDescription(answer, done("setLocal(answer)") {})
                }
                override fun onFailure(error: String) = System.err.println("WebRTC createAnswer falhou: $error")
            })
        })
    }

    fun addIce(candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        val ice = RTCIceCandidate(sdpMid, sdpMLineIndex, candidate)
        synchronized(this) { early?.let { it += ice; return } }
        pc.addIceCandidate(ice)
    }

    /** False while no channel is open. The exact-size heap buffer is sent whole by webrtc-java. */
    fun send(bytes: ByteArray): Boolean {
        val open = channel ?: return false
        return runCatching { open.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), true)) }.isSuccess
    }

    fun close() {
        channel?.close()
        pc.close()
    }

    private fun done(stage: String, next: () -> Unit) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = next()
        override fun onFailure(error: String) = System.err.println("WebRTC $stage falhou: $error")
    }

    private companion object {
        /** Without an audio module of its own, webrtc-java aborts the JVM ("Failed to initialize the ADM"). */
        val factory by lazy { PeerConnectionFactory(HeadlessAudioDeviceModule()) }
    }
}
