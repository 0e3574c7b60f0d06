/*
 * Collector that passes each signaling message straight to the WebRTC transport's handleSignaling,
 * and is used by collectRelaySignaling to bridge relay signaling into WebRTC.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.data.network.SignalingMessage
import br.si28.internetmouse.data.network.WebRtcTransport
import kotlinx.coroutines.flow.FlowCollector

internal class SignalingCollector(
	private val webrtc: WebRtcTransport
) : FlowCollector<SignalingMessage> {
	override suspend fun emit(value: SignalingMessage) = webrtc.handleSignaling(value)
}
