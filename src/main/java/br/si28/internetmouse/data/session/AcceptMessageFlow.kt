/*
 * Adapts a byte flow into a flow of accept messages by routing the upstream frames through
 * AcceptMessageCollector when it is collected.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.protocol.CryptoSession
import br.si28.internetmouse.protocol.SessionAcceptMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Decifra cada frame recebido e repassa só as mensagens SessionAcceptMessage. */
internal class AcceptMessageFlow(
	private val upstream: Flow<ByteArray>,
	private val crypto: CryptoSession
) : Flow<SessionAcceptMessage> {
	/**
	 * Each caller's collector is wrapped in a new AcceptMessageCollector, and all of them share
	 * one CryptoSession.
	 */
	override suspend fun collect(collector: FlowCollector<SessionAcceptMessage>) {
		upstream.collect(AcceptMessageCollector(collector, crypto))
	}
}
