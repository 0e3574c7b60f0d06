/*
 * Gives each protocol message kind a one-byte id, grouped by high nibble: 0x0 challenge and
 * response, 0x1 session control, 0x2 input, 0x3 ping, heartbeat, error and transport info.
 */
package br.si28.internetmouse.protocol

enum class MessageType(val id: Byte) {
    SESSION_CHALLENGE(0x01),
    SESSION_RESPONSE(0x02),

    SESSION_START(0x10),
    SESSION_ACCEPT(0x11),
    SESSION_REJECT(0x12),
    SESSION_END(0x13),

    MOUSE_MOVE(0x20),
    MOUSE_BUTTON(0x21),
    MOUSE_WHEEL(0x22),
    KEY_EVENT(0x23),
    INPUT_STATE(0x24),
    RELEASE_ALL(0x25),
    KEYBOARD_SETTINGS(0x26),

    PING(0x30),
    PONG(0x31),
    HEARTBEAT(0x32),
    ERROR(0x33),
    TRANSPORT_INFO(0x34);

    companion object {
        /**
         * Unknown ids throw instead of falling back, so 0x40 raises IllegalArgumentException
         * reporting 64.
         */
        fun fromId(id: Byte): MessageType = entries.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Unknown message type: ${id.toInt()}")
    }
}
