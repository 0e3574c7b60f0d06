/*
 * Checks KeyRemapper.remap with each KeymapPreset and with per-key overrides. It covers which
 * glyph wins, when the key's own character is kept, and that Ctrl and Alt chords are never
 * changed.
 */
package br.si28.internetmouse.core.input

import android.view.KeyEvent
import br.si28.internetmouse.core.input.KeyRemapper.RemappedKey
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyRemapperTest {
    private val shift = KeyEvent.META_SHIFT_ON
    /**
     * Every call gets scan code 40 and the character 'x'. A result of 'x' means remap left the
     * key's own character alone.
     */
    private fun glyph(preset: KeymapPreset, key: Int, meta: Int = 0, overrides: Map<Int, KeyOverride> = emptyMap()) =
        KeyRemapper.remap(preset, key, 40, 'x'.code, meta, overrides).unicodeChar

    @Test
    fun presetsForceTheirGlyphsAndKeepUnlistedKeys() {
        val abnt = KeymapPreset.ABNT2_COMPACT_75
        val us = KeymapPreset.US_ANSI
        // ABNT2 gives semicolon ç, or Ç with Shift; keycode 563 gives ´; Shift+left bracket gives
        // `. A, which this preset doesn't list, keeps 'x'.
        assertEquals(listOf('ç', 'Ç', '´', '`', 'x').map { it.code },
            listOf(glyph(abnt, KeyEvent.KEYCODE_SEMICOLON), glyph(abnt, KeyEvent.KEYCODE_SEMICOLON, shift),
                glyph(abnt, 563), glyph(abnt, KeyEvent.KEYCODE_LEFT_BRACKET, shift), glyph(abnt, KeyEvent.KEYCODE_A)))
        // US_ANSI forces its own glyphs for shifted apostrophe and for slash; keycode 555 isn't
        // listed, so it keeps 'x'.
        assertEquals(listOf('"', '/', 'x').map { it.code },
            listOf(glyph(us, KeyEvent.KEYCODE_APOSTROPHE, shift), glyph(us, KeyEvent.KEYCODE_SLASH), glyph(us, 555)))
        // STANDARD forces nothing, even on a key ABNT2 remaps.
        assertEquals('x'.code, glyph(KeymapPreset.STANDARD, KeyEvent.KEYCODE_SEMICOLON))
    }

    @Test
    fun overrideWinsOnlyWhenItResolvesAGlyph() {
        val key = KeyEvent.KEYCODE_GRAVE
        val plainOnly = mapOf(key to KeyOverride(unicode = 'ç'.code))
        val shiftOnly = mapOf(key to KeyOverride(unicodeShift = '^'.code))
        // An override with only a plain glyph gives ç both with and without Shift. A Shift-only
        // override gives nothing without Shift, so the ABNT2 glyph ' is used. With Shift, the
        // override gives ^ even under STANDARD.
        assertEquals(listOf('ç', 'ç', '\'', '^').map { it.code }, listOf(
            glyph(KeymapPreset.ABNT2_COMPACT_75, key, 0, plainOnly),
            glyph(KeymapPreset.ABNT2_COMPACT_75, key, shift, plainOnly),
            glyph(KeymapPreset.ABNT2_COMPACT_75, key, 0, shiftOnly),
            glyph(KeymapPreset.STANDARD, key, shift, shiftOnly),
        ))
    }

    @Test
    fun ctrlAndAltChordsPassThroughUntouched() {
        val overrides = mapOf(KeyEvent.KEYCODE_SEMICOLON to KeyOverride('?'.code, '?'.code))
        for (meta in listOf(KeyEvent.META_CTRL_ON, KeyEvent.META_ALT_ON or shift, KeyEvent.META_CTRL_RIGHT_ON)) {
            // With Ctrl, Alt+Shift or right Ctrl held, all four inputs come back unchanged,
            // although an override exists for this key.
            assertEquals(RemappedKey(KeyEvent.KEYCODE_SEMICOLON, 40, 'x'.code, meta),
                KeyRemapper.remap(KeymapPreset.ABNT2_COMPACT_75, KeyEvent.KEYCODE_SEMICOLON, 40, 'x'.code, meta, overrides))
        }
    }
}
