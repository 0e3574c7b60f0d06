/*
 * Decrypts each incoming frame, decodes it, and forwards only SessionAcceptMessage results to the
 * downstream collector.
 */
package br.si28.internetmouse.data.session

import br.si28.internetmouse.protocol.CryptoSession
import br.si28.internetmouse.protocol.ProtocolCodec
import br.si28.internetmouse.protocol.SessionAcceptMessage
import kotlinx.coroutines.flow.FlowCollector

internal class AcceptMessageCollector(
	private val downstream: FlowCollector<SessionAcceptMessage>,
	private val crypto: CryptoSession
) : FlowCollector<ByteArray> {
	override suspend fun emit(value: ByteArray) {
		val plain = crypto.decrypt(value)
		// A failed decryption (null) or any other decoded message type becomes null here, so that
		// frame is dropped without error.
		val msg = plain?.let { ProtocolCodec.decode(it) } as? SessionAcceptMessage
		if (msg != null) downstream.emit(msg)
	}
}
