/*
 * Checks that KeyboardSettingsStore keeps a separate profile for each device id and uses the
 * global settings when no readable profile exists. It also checks that a profile read back keeps
 * its overrides, cedilla flag and name.
 */
package br.si28.internetmouse.data

import android.content.Context
import br.si28.internetmouse.core.input.KeyOverride
import br.si28.internetmouse.core.input.KeymapPreset
import br.si28.internetmouse.protocol.KeyboardLayout
import br.si28.internetmouse.protocol.KeyboardMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardSettingsStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = KeyboardSettingsStore(context)
    private val global = KeyboardSettingsStore.Settings(KeyboardMode.PHYSICAL, KeyboardLayout.US, KeymapPreset.US_ANSI)

    /**
     * The init block runs for each test, because JUnit makes a new instance per test, so the
     * global settings are always US before the test body starts.
     */
    init {
        store.setGlobal(global.mode, global.layout, global.keymapPreset)
    }

    @Test
    fun deviceProfileIsKeptApartFromGlobalAndOtherDevices() {
        val overrides = mapOf(74 to KeyOverride(unicodeShift = 'Ç'.code), 75 to KeyOverride('~'.code, '^'.code))
        // The stored map of key code to KeyOverride must come back equal, including the override
        // that has only a Shift glyph.
        store.saveForDevice("kb-1", "Dobrável", KeyboardMode.TEXT, KeyboardLayout.ABNT2,
            KeymapPreset.ABNT2_COMPACT_75, hasCedilla = false, overrides = overrides)
        store.saveForDevice("kb-2", "Outro", KeyboardMode.HYBRID, KeyboardLayout.US_INTL, KeymapPreset.STANDARD)

        assertEquals(KeyboardSettingsStore.Settings(KeyboardMode.TEXT, KeyboardLayout.ABNT2,
            KeymapPreset.ABNT2_COMPACT_75, false, overrides, "Dobrável"), store.getForDevice("kb-1"))
        // A profile saved without hasCedilla reads back null, not false.
        assertEquals(null, store.getForDevice("kb-2").hasCedilla)
        // A null id, a blank id and an unknown id all give the global settings.
        assertEquals(listOf(global, global, global), listOf(null, " ", "kb-3").map { store.getForDevice(it) })
        assertEquals(global, store.getGlobal())
    }

    @Test
    fun unreadableProfilesFallBackToGlobalAndAreReplacedOnSave() {
        // Writes broken JSON under the file and key the store reads, to check that it recovers.
        context.getSharedPreferences("internetmouse_input", Context.MODE_PRIVATE).edit()
            .putString("keyboard_profiles", "{\"kb-1\": [").commit()
        assertEquals(global, store.getForDevice("kb-1"))
        // A profile that can't be read doesn't count as existing, and the save below replaces it.
        assertFalse(store.hasProfile("kb-1"))
        store.saveForDevice("kb-1", "K", KeyboardMode.TEXT, KeyboardLayout.US, KeymapPreset.US_ANSI, true)
        assertEquals(true, store.getForDevice("kb-1").hasCedilla)
    }
}
