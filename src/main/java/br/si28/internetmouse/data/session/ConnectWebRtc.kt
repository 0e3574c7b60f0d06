/*
 * Starts the WebRTC transport by calling connect with an empty host and port 0, and passes its
 * Result through.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.data.network.WebRtcTransport

internal suspend fun connectWebRtc(webrtc: WebRtcTransport): Result<Unit> =
	webrtc.connect("", 0)
