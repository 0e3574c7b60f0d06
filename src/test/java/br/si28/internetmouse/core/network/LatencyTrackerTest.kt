/*
 * Checks LatencyTracker's round-trip samples: the window that averageRttMs covers, the -1 value
 * when it has no samples, and that reset leaves ping ids counting on.
 */
package br.si28.internetmouse.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LatencyTrackerTest {
    private val tracker = LatencyTracker()

    @Test
    fun averageKeepsOnlyTheNewestTwentySamples() {
        // -1 stands for no sample yet.
        assertEquals(-1, tracker.averageRttMs)
        tracker.recordPingSent()
        Thread.sleep(300)
        assertTrue(tracker.recordPong() >= 300)
        // Twenty near-zero samples push the 300 ms sample out of the window, so the average drops
        // below 5.
        repeat(20) { tracker.recordPingSent(); tracker.recordPong() }
        assertTrue("avg ${tracker.averageRttMs}", tracker.averageRttMs < 5)
    }

    @Test
    fun resetClearsSamplesButPingIdsKeepGrowing() {
        tracker.recordPingSent()
        tracker.recordPong()
        val first = tracker.nextPingId()
        tracker.reset()
        // reset clears both readings back to -1, but the id goes on from the last one handed out
        // rather than starting over.
        assertEquals(listOf(-1, -1, first + 1), listOf(tracker.currentRttMs, tracker.averageRttMs, tracker.nextPingId()))
    }
}
