/*
 * Maps one-byte ids 0 to 4 to mouse buttons.
 */
package br.si28.internetmouse.protocol

enum class MouseButton(val id: Byte) {
    LEFT(0),
    RIGHT(1),
    MIDDLE(2),
    X1(3),
    X2(4);

    companion object {
        /**
         * first throws NoSuchElementException for any id outside 0 to 4.
         */
        fun fromId(id: Byte): MouseButton = entries.first { it.id == id }
    }
}
