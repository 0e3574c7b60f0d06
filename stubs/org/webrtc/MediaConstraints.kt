// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

/** Carries no constraints: the app passes an empty one, and webrtc-java takes options instead. */
class MediaConstraints
