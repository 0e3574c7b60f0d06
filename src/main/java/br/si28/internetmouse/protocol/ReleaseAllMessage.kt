/*
 * A RELEASE_ALL protocol message that carries only its sequence number and timestamp.
 */
package br.si28.internetmouse.protocol

data class ReleaseAllMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long
) : ProtocolMessage(MessageType.RELEASE_ALL, sequenceNumber, timestampMs)
