/*
 * Holds signed vertical and horizontal wheel deltas, each encoded as a 16-bit value after the
 * shared header.
 */
package br.si28.internetmouse.protocol

data class MouseWheelMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val verticalDelta: Short,
    val horizontalDelta: Short
) : ProtocolMessage(MessageType.MOUSE_WHEEL, sequenceNumber, timestampMs)
