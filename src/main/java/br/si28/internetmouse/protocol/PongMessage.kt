/*
 * Holds a pingId and serverTimestampMs, encoded after the shared header in that order.
 */
package br.si28.internetmouse.protocol

data class PongMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val pingId: Int,
    val serverTimestampMs: Long
) : ProtocolMessage(MessageType.PONG, sequenceNumber, timestampMs)
