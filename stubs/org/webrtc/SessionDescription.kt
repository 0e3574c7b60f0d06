// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {

    /**
     * Android's org.webrtc enum also has PRANSWER and ROLLBACK.
     */
    enum class Type { OFFER, ANSWER }

    internal constructor(native: RTCSessionDescription) : this(Type.valueOf(native.sdpType.name), native.sdp)

    internal fun toNative() = RTCSessionDescription(RTCSdpType.valueOf(type.name), description)
}
