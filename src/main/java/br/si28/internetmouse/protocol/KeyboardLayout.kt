/*
 * Maps one-byte layout ids to keyboard layouts.
 */
package br.si28.internetmouse.protocol

enum class KeyboardLayout(val id: Byte) {
    ABNT2(0), US(1), US_INTL(2);

    companion object {
        /**
         * Any unmatched id falls back to ABNT2 rather than failing.
         */
        fun fromId(id: Byte): KeyboardLayout = entries.firstOrNull { it.id == id } ?: ABNT2
    }
}
