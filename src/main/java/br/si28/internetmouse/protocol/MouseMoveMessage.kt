/*
 * Carries pointer movement as signed 16-bit dx and dy, tagged MOUSE_MOVE.
 */
package br.si28.internetmouse.protocol

data class MouseMoveMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val dx: Short,
    val dy: Short
) : ProtocolMessage(MessageType.MOUSE_MOVE, sequenceNumber, timestampMs)
