/*
 * Protocol message of type HEARTBEAT with only sequence and timestamp.
 */
package br.si28.internetmouse.protocol

data class HeartbeatMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long
) : ProtocolMessage(MessageType.HEARTBEAT, sequenceNumber, timestampMs)
