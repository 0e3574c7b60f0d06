/*
 * Collector that hands every received byte array, unchanged, to the controller's handleIncoming,
 * one at a time in emission order.
 */
package br.si28.internetmouse.data.session

import kotlinx.coroutines.flow.FlowCollector

internal class IncomingBytesCollector(
	private val controller: RemoteSessionController
) : FlowCollector<ByteArray> {
	override suspend fun emit(value: ByteArray) {
		controller.handleIncoming(value)
	}
}
