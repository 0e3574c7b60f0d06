// Stands in for Android's org.webrtc (not served by any registry): only the members the app's
// WebRtcTransport calls, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc

/** Only a type in the observer's callbacks: a data-channel-only connection never carries streams. */
class MediaStream
