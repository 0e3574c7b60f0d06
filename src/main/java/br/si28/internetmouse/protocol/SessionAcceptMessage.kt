/*
 * A SESSION_ACCEPT message that carries the Windows app version and the PC name.
 */
package br.si28.internetmouse.protocol

data class SessionAcceptMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val windowsAppVersion: String,
    val pcName: String
) : ProtocolMessage(MessageType.SESSION_ACCEPT, sequenceNumber, timestampMs)
