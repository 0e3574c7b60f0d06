/*
 * Holds a ping id, encoded after the shared header as a MessagePack integer.
 */
package br.si28.internetmouse.protocol

data class PingMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val pingId: Int
) : ProtocolMessage(MessageType.PING, sequenceNumber, timestampMs)
