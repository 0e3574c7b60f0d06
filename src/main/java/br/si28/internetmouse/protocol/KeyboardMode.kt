/*
 * Maps one-byte mode ids to keyboard modes.
 */
package br.si28.internetmouse.protocol

enum class KeyboardMode(val id: Byte) {
    HYBRID(0), PHYSICAL(1), TEXT(2);

    companion object {
        /**
         * Any unmatched id falls back to HYBRID rather than failing.
         */
        fun fromId(id: Byte): KeyboardMode = entries.firstOrNull { it.id == id } ?: HYBRID
    }
}
