/*
 * Checks how KeymapPreset is picked from a stored id and from whether a keyboard has a cedilla
 * key.
 */
package br.si28.internetmouse.core.input

import org.junit.Assert.assertEquals
import org.junit.Test

class KeymapPresetTest {
    @Test
    fun storedIdsMapBackAndUnknownOnesFallBackToStandard() {
        // Ids 2 and 1 map to their presets, and the unknown id 7 falls back to STANDARD without
        // throwing.
        assertEquals(listOf(KeymapPreset.US_ANSI, KeymapPreset.ABNT2_COMPACT_75, KeymapPreset.STANDARD),
            listOf(2, 1, 7).map { KeymapPreset.fromId(it) })
    }

    @Test
    fun cedillaChoosesAbnt2AndItsAbsenceUsAnsi() {
        assertEquals(KeymapPreset.ABNT2_COMPACT_75, KeymapPreset.fromHasCedilla(true))
        assertEquals(KeymapPreset.US_ANSI, KeymapPreset.fromHasCedilla(false))
    }
}
