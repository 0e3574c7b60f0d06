/*
 * Sends each queued message encrypted through the controller, in order, until the channel is
 * closed and drained.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.protocol.ProtocolMessage
import kotlinx.coroutines.channels.Channel

internal suspend fun sendLoop(
	channel: Channel<ProtocolMessage>,
	controller: RemoteSessionController
) {
	for (message in channel) {
		controller.sendEncrypted(message)
	}
}
