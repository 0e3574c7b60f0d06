/*
 * Feeds every signaling message from the relay into the WebRTC transport, suspending until the
 * relay's signaling flow completes.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.data.network.RelayWebSocketTransport
import br.si28.internetmouse.data.network.WebRtcTransport

internal suspend fun collectRelaySignaling(
	relay: RelayWebSocketTransport,
	webrtc: WebRtcTransport
) {
	relay.signaling().collect(SignalingCollector(webrtc))
}
