/*
 * Opens the LAN WebSocket transport at the given host, using the port stored on the PcDevice, and
 * returns the transport's Result unchanged.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.data.network.LanWebSocketTransport
import br.si28.internetmouse.domain.model.PcDevice

internal suspend fun connectLan(
	transport: LanWebSocketTransport,
	host: String,
	pc: PcDevice
): Result<Unit> = transport.connect(host, pc.port)
