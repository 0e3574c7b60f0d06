/*
 * Checks when ServerTokenStore.load returns a saved DeviceRegistration: only while its expiry,
 * counted from when it was saved, is more than ten minutes away.
 */
package br.si28.internetmouse.data.network

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerTokenStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ServerTokenStore(context)

    @Test
    fun tokenIsGivenBackUntilTenMinutesBeforeItExpires() {
        store.save(DeviceRegistration("srv-1", "tok", 3600))
        assertEquals(DeviceRegistration("srv-1", "tok", 3600), store.load())
        // An expiresIn of 600 seconds is already inside the ten-minute margin as soon as it is
        // saved, so nothing is returned.
        store.save(DeviceRegistration("srv-1", "tok", 600))
        assertNull(store.load())
    }

    @Test
    fun oldOrUndatedRegistrationIsNotGivenBack() {
        val prefs = context.getSharedPreferences("internetmouse_server", Context.MODE_PRIVATE)
        // Saved 3001 seconds ago with 3600 to live leaves 599 seconds, which is under ten minutes.
        // An obtainedAtMs of 0 counts as undated. Both give null.
        val aged = System.currentTimeMillis() - 3_001_000L
        for (obtained in listOf(aged, 0L)) {
            prefs.edit().putString("registration",
                """{"serverDeviceId":"s","accessToken":"t","expiresIn":3600,"obtainedAtMs":$obtained}""").commit()
            assertNull(store.load())
        }
    }
}
