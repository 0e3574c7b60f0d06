/*
 * Guards against replayed or out-of-date protocol messages by remembering recently accepted
 * sequence numbers. validate both checks and records a message, so a number that is accepted once
 * is refused if it is seen again while it stays in the window. reset returns the window to its
 * empty starting state.
 */
package br.si28.internetmouse.protocol

import kotlin.collections.ArrayDeque
import kotlin.math.abs

class ReplayWindow {
    private var lastAcceptedSequence = -1L
    private val recentSequences = linkedSetOf<Long>()
    private val sequenceQueue = ArrayDeque<Long>()

    // Rejects stale timestamps, sequences older than the window and duplicates seen within it.
    fun validate(sequenceNumber: Long, timestampMs: Long): Boolean {
        val now = System.currentTimeMillis()
        if (abs(now - timestampMs) > TIMESTAMP_TOLERANCE_MS) return false
        // Example: once 100 has been accepted, 36 and anything below it fail here, because 36 <=
        // 100 - 64.
        if (sequenceNumber <= lastAcceptedSequence - WINDOW_SIZE) return false
        if (sequenceNumber in recentSequences) return false

        recentSequences += sequenceNumber
        sequenceQueue.addLast(sequenceNumber)
        // Drops the oldest remembered numbers in arrival order, so the duplicate check holds at
        // most 64 entries.
        while (sequenceQueue.size > WINDOW_SIZE) recentSequences.remove(sequenceQueue.removeFirst())
        // Late arrivals below the highest number are accepted, but they never lower it.
        if (sequenceNumber > lastAcceptedSequence) lastAcceptedSequence = sequenceNumber
        return true
    }

    fun reset() {
        lastAcceptedSequence = -1
        recentSequences.clear()
        sequenceQueue.clear()
    }

    companion object {
        const val WINDOW_SIZE = 64
        const val TIMESTAMP_TOLERANCE_MS = 30_000L
    }
}
