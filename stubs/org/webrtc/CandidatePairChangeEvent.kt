// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

/** webrtc-java has no such event: PeerConnection builds it from the stats once ICE connects. */
class CandidatePairChangeEvent(@JvmField val local: IceCandidate, @JvmField val remote: IceCandidate)
