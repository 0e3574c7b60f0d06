// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import java.nio.ByteBuffer

class DataChannel internal constructor(
    private val native: RTCDataChannel,
    private val events: PeerConnection.Events? = null,
) {

    /**
     * Android's Init also has maxRetransmitTimeMs, maxRetransmits, protocol and id; only ordered
     * and negotiated are passed on here.
     */
    class Init {
        var ordered = true
        var negotiated = false
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    // Mirrors webrtc-java's states, so each maps over by name.
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    fun registerObserver(observer: Observer) = native.registerObserver(object : RTCDataChannelObserver {
        override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
        // On Android the selected pair is reported before the channel opens; here it is read from
        // the stats, so OPEN is handed on only after that reading.
        override fun onStateChange() =
            if (native.state == RTCDataChannelState.OPEN && events != null) events.reportSelectedPair(observer::onStateChange)
            else observer.onStateChange()
        override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
    })

    fun unregisterObserver() = native.unregisterObserver()

    fun state(): State = State.valueOf(native.state.name)

    /**
     * webrtc-java sends the whole backing array of a heap buffer, so only the remaining bytes are
     * copied out first. It also reports no failure for a channel that is not open, so that is
     * checked here.
     */
    fun send(buffer: Buffer): Boolean {
        if (native.state != RTCDataChannelState.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.duplicate().get(bytes)
        return runCatching { native.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary)) }.isSuccess
    }

    fun close() = native.close()
}
