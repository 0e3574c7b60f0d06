/*
 * A SESSION_CHALLENGE message that carries the device id, public key, fingerprint, protocol
 * version and a nonce.
 */
package br.si28.internetmouse.protocol

data class SessionChallengeMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val deviceId: String,
    val publicKey: ByteArray,
    val fingerprint: String,
    val protocolVersion: Byte,
    val nonce: ByteArray
) : ProtocolMessage(MessageType.SESSION_CHALLENGE, sequenceNumber, timestampMs)
