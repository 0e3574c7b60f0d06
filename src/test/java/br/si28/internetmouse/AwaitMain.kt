package br.si28.internetmouse

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, where view-model coroutines resume, until the condition holds; fails after
 * the timeout. Network replies arrive on other threads, so it also sleeps between checks.
 */
fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condição não atingida em ${timeoutMs} ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
