/*
 * A SESSION_START message that adds the Android app version to the sequence number and timestamp.
 */
package br.si28.internetmouse.protocol

data class SessionStartMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val androidAppVersion: String
) : ProtocolMessage(MessageType.SESSION_START, sequenceNumber, timestampMs)
