// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

class PeerConnectionFactory private constructor() {

    /** Without an audio module of its own, webrtc-java aborts the JVM with "Failed to initialize the ADM". */
    private val factory = dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule())

    fun createPeerConnection(
        config: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? {
        val events = PeerConnection.Events(observer)
        val native = factory.createPeerConnection(config.toNative(), events) ?: return null
        events.native = native
        return PeerConnection(native, events)
    }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            /** The context is not needed: webrtc-java loads its native library by itself. */
            @Suppress("UNUSED_PARAMETER")
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * Unlike Android's org.webrtc, where initialize loads the native library, this initialize does
     * nothing.
     */
    companion object {
        /** Nothing to set up process-wide: webrtc-java needs no global initialisation. */
        @Suppress("UNUSED_PARAMETER")
        fun initialize(options: InitializationOptions) = Unit

        fun builder() = Builder()
    }
}
