/*
 * Checks that MouseSettingsStore keeps sensitivity between 1 and 3 in steps of a quarter, both
 * when saving and when reading a stored value.
 */
package br.si28.internetmouse.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MouseSettingsStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = MouseSettingsStore(context)

    @Test
    fun sensitivityIsSnappedToQuarterStepsWithinOneToThree() {
        // 1.6 snaps to the nearer quarter, 1.5 (0.10 away, not 0.15). 1.13 snaps to 1.25 (0.12
        // away, not 0.13). 0.2 and 9 clamp to 1.0 and 3.0.
        val read = listOf(1.6f, 1.13f, 0.2f, 9f).map { store.setSensitivity(it); store.get().sensitivity }
        assertEquals(listOf(1.5f, 1.25f, 1.0f, 3.0f), read)
    }

    @Test
    fun storedValueOutOfRangeIsClampedOnRead() {
        // Writes past the setter, so the clamp seen must come from get().
        context.getSharedPreferences("internetmouse_input", Context.MODE_PRIVATE).edit()
            .putFloat("mouse_sensitivity", 7f).commit()
        assertEquals(3.0f, store.get().sensitivity)
    }
}
