/*
 * Checks ReplayWindow.validate on sequence numbers and on timestamps against the current clock,
 * with a new window for each test.
 */
package br.si28.internetmouse.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class ReplayWindowTest {
    private val window = ReplayWindow()
    private fun accepts(seq: Long, ts: Long = System.currentTimeMillis()) = window.validate(seq, ts)

    @Test
    fun acceptsLateSequencesInsideTheWindowOnce() {
        // After 100, both 37 and 99 are accepted once, while 36 and a repeated 100 are refused, so
        // 37 is the oldest sequence still taken once 100 has been seen.
        assertEquals(listOf(true, true, false, true, false, false),
            listOf(accepts(100), accepts(37), accepts(37), accepts(99), accepts(36), accepts(100)))
    }

    @Test
    fun refusesTimestampsBeyondTheClockTolerance() {
        val now = System.currentTimeMillis()
        // Timestamps 31 seconds behind or ahead are refused, and one 25 seconds behind is
        // accepted.
        assertEquals(listOf(false, false, true),
            listOf(accepts(1, now - 31_000), accepts(2, now + 31_000), accepts(3, now - 25_000)))
    }
}
