/*
 * Identifies keymap presets by a stored integer; fromId falls back to STANDARD for unknown ids.
 */
package br.si28.internetmouse.core.input

enum class KeymapPreset(val id: Int) {
    STANDARD(0),
    ABNT2_COMPACT_75(1),
    US_ANSI(2);

    companion object {
        fun fromId(id: Int): KeymapPreset = entries.firstOrNull { it.id == id } ?: STANDARD

        fun fromHasCedilla(hasCedilla: Boolean): KeymapPreset =
            if (hasCedilla) ABNT2_COMPACT_75 else US_ANSI
    }
}
