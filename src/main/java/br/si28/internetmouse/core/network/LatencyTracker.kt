/*
 * Measures round-trip time between recordPingSent and recordPong, keeping the last 20 samples for
 * current and average values.
 */
package br.si28.internetmouse.core.network

class LatencyTracker {

    /**
     * Only one send time is held, so each pong is timed against the most recent ping regardless of
     * pingId.
     */
    private var lastPingSentMs: Long = 0L
    private var pingId: Int = 0
    private val samples = ArrayDeque<Int>()

    val currentRttMs: Int
        get() = samples.lastOrNull() ?: -1

    val averageRttMs: Int
        get() = if (samples.isEmpty()) -1 else samples.average().toInt()

    fun nextPingId(): Int {
        pingId++
        return pingId
    }

    fun recordPingSent() {
        lastPingSentMs = System.currentTimeMillis()
    }

    fun recordPong(): Int {
        val rtt = (System.currentTimeMillis() - lastPingSentMs).toInt().coerceAtLeast(0)
        samples.addLast(rtt)
        while (samples.size > MAX_SAMPLES) {
            samples.removeFirst()
        }
        return rtt
    }

    fun reset() {
        samples.clear()
        lastPingSentMs = 0L
    }

    private companion object {
        const val MAX_SAMPLES = 20
    }
}
