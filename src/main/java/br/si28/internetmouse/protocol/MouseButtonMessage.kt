/*
 * Carries one button's action plus a buttonsState byte, passed to ProtocolMessage tagged
 * MOUSE_BUTTON.
 */
package br.si28.internetmouse.protocol

data class MouseButtonMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val button: MouseButton,
    val action: ButtonAction,
    val buttonsState: Byte
) : ProtocolMessage(MessageType.MOUSE_BUTTON, sequenceNumber, timestampMs)
