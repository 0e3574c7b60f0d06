/*
 * Carries one key event's action, Android key and scan codes, Unicode character, meta state,
 * repeat count and device id, tagged KEY_EVENT.
 */
package br.si28.internetmouse.protocol

data class KeyEventMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val action: KeyAction,
    val androidKeyCode: Int,
    val androidScanCode: Int,
    val unicodeChar: Int,
    val metaState: Int,
    val repeatCount: Int,
    val deviceId: Int
) : ProtocolMessage(MessageType.KEY_EVENT, sequenceNumber, timestampMs)
