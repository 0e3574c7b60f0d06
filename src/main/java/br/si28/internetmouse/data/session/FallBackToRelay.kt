/*
 * Thin suspend wrapper that hands the switch to the relay entirely to
 * RemoteSessionController.fallBackToRelay, with the same relay and switchable transport.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.data.network.RelayWebSocketTransport
import br.si28.internetmouse.data.network.SwitchableTransport

internal suspend fun fallBackToRelay(
	controller: RemoteSessionController,
	relay: RelayWebSocketTransport,
	switchable: SwitchableTransport
) {
	controller.fallBackToRelay(relay, switchable)
}
