/*
 * Rewrites only the character a key event produces, according to a keymap preset; key code, scan
 * code and meta state pass through unchanged in every branch. remap decides in a fixed order. Any
 * Ctrl, Alt or Meta bit returns the event as given. Otherwise a per-key override may supply the
 * glyph, and after that the preset's table is consulted, keeping the incoming unicodeChar when the
 * table has no entry. Both tables are pure functions of key code and Shift.
 */
package br.si28.internetmouse.core.input

import android.view.KeyEvent

object KeyRemapper {

    /**
     * Result of remap; only unicodeChar can differ from the values passed in.
     */
    data class RemappedKey(
        val keyCode: Int,
        val scanCode: Int,
        val unicodeChar: Int,
        val metaState: Int,
    )

    /**
     * Bits that make remap skip all remapping; Shift is left out because it only chooses between
     * the two glyphs of a key.
     */
    private const val META_ANY_NON_SHIFT_MODIFIER =
        KeyEvent.META_CTRL_MASK or
            KeyEvent.META_ALT_MASK or
            KeyEvent.META_META_ON

    fun remap(
        preset: KeymapPreset,
        keyCode: Int,
        scanCode: Int,
        unicodeChar: Int,
        metaState: Int,
        overrides: Map<Int, KeyOverride> = emptyMap(),
    ): RemappedKey {
        // Modified keys keep their original character even when an override or preset entry exists
        // for that key code.
        if (metaState.hasNonShiftModifier()) {
            return RemappedKey(keyCode, scanCode, unicodeChar, metaState)
        }
        val shift = (metaState and KeyEvent.META_SHIFT_ON) != 0
        // An override wins only when its resolve returns non-null for this shift state; otherwise
        // the preset table decides.
        overrides[keyCode]?.resolve(shift)?.let { glyph ->
            return RemappedKey(keyCode, scanCode, glyph, metaState)
        }

        return when (preset) {
            KeymapPreset.STANDARD -> RemappedKey(keyCode, scanCode, unicodeChar, metaState)
            KeymapPreset.ABNT2_COMPACT_75 -> {
                // Example: SEMICOLON gives 'Ç' with Shift and 'ç' without; keys outside the table
                // keep the incoming unicodeChar.
                val forced = forcedAbnt2Glyph(keyCode, shift)
                RemappedKey(keyCode, scanCode, forced ?: unicodeChar, metaState)
            }
            KeymapPreset.US_ANSI -> {
                val us = forcedUsGlyph(keyCode, shift)
                RemappedKey(keyCode, scanCode, us ?: unicodeChar, metaState)
            }
        }
    }

    private fun forcedAbnt2Glyph(keyCode: Int, shift: Boolean): Int? = when (keyCode) {
        KeyEvent.KEYCODE_GRAVE -> if (shift) '"'.code else '\''.code
        KeyEvent.KEYCODE_LEFT_BRACKET -> if (shift) '`'.code else '´'.code
        KeyEvent.KEYCODE_RIGHT_BRACKET -> if (shift) '{'.code else '['.code
        KeyEvent.KEYCODE_BACKSLASH -> if (shift) '}'.code else ']'.code
        KeyEvent.KEYCODE_SEMICOLON -> if (shift) 'Ç'.code else 'ç'.code
        KeyEvent.KEYCODE_APOSTROPHE -> if (shift) '^'.code else '~'.code
        KeyEvent.KEYCODE_SLASH -> if (shift) ':'.code else ';'.code
        // Extra raw key codes mapped to the cedilla and acute/grave glyphs
        555 -> if (shift) 'Ç'.code else 'ç'.code
        563 -> if (shift) '`'.code else '´'.code
        else -> null
    }

    private fun forcedUsGlyph(keyCode: Int, shift: Boolean): Int? = when (keyCode) {
        KeyEvent.KEYCODE_GRAVE -> if (shift) '~'.code else '`'.code
        KeyEvent.KEYCODE_LEFT_BRACKET -> if (shift) '{'.code else '['.code
        KeyEvent.KEYCODE_RIGHT_BRACKET -> if (shift) '}'.code else ']'.code
        KeyEvent.KEYCODE_BACKSLASH -> if (shift) '|'.code else '\\'.code
        KeyEvent.KEYCODE_SEMICOLON -> if (shift) ':'.code else ';'.code
        KeyEvent.KEYCODE_APOSTROPHE -> if (shift) '"'.code else '\''.code
        KeyEvent.KEYCODE_SLASH -> if (shift) '?'.code else '/'.code
        else -> null
    }

    private fun Int.hasNonShiftModifier(): Boolean =
        (this and META_ANY_NON_SHIFT_MODIFIER) != 0
}
