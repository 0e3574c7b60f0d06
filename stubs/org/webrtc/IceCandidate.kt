// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

import dev.onvoid.webrtc.RTCIceCandidate

/**
 * Android's IceCandidate also carries serverUrl and adapterType.
 */
class IceCandidate(
    @JvmField val sdpMid: String,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
) {
    internal constructor(native: RTCIceCandidate) : this(native.sdpMid, native.sdpMLineIndex, native.sdp)

    internal fun toNative() = RTCIceCandidate(sdpMid, sdpMLineIndex, sdp)
}
