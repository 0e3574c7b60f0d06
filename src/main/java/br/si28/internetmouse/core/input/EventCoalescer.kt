/*
 * Merges consecutive mouse-move messages into one summed relative move and passes every other
 * message through in order. A move only adds to the accumulator. Any other message first pushes
 * the pending move into the queue, then the queue is drained into onMessageReady. A trailing move
 * with nothing after it is emitted only when flush is called. All state sits under one lock, and
 * the callback runs while that lock is held.
 */
package br.si28.internetmouse.core.input

import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.ProtocolMessage

class EventCoalescer(
    private val onMessageReady: (ProtocolMessage) -> Unit
) {
    private var accumulatedDx = 0
    private var accumulatedDy = 0
    private var moveSequence = 0L
    private var moveTimestamp = 0L
    private val queue: ArrayDeque<ProtocolMessage> = ArrayDeque()
    private val lock = Any()

    companion object {
        const val DEFAULT_WINDOW_MS = 8L
        const val MAX_QUEUE_SIZE = 256
    }

    fun enqueue(message: ProtocolMessage) {
        synchronized(lock) {
            // When the queue is full, queued moves are discarded, while clicks and other messages
            // keep their relative order.
            if (queue.size >= MAX_QUEUE_SIZE) {
                dropOldMoves()
            }

            when (message) {
                is MouseMoveMessage -> {
                    // The sum is clamped to the Short range because the flush converts it with
                    // toShort. For example, 32000 + 1000 stays at 32767 instead of wrapping to a
                    // negative value.
                    accumulatedDx = (accumulatedDx + message.dx).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    accumulatedDy = (accumulatedDy + message.dy).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    // The merged move carries the sequence number and timestamp of the latest move
                    // folded into it.
                    moveSequence = message.sequenceNumber
                    moveTimestamp = message.timestampMs
                }
                else -> {
                    // Flushing before appending keeps the order intact: move, move, click is
                    // emitted as one summed move followed by the click.
                    flushAccumulatedMove()
                    queue.addLast(message)
                    dequeueReady()
                }
            }
        }
    }

    fun flush() {
        synchronized(lock) {
            flushAccumulatedMove()
            dequeueReady()
        }
    }

    /**
     * Returns true only for a nonzero sum. Moves that cancel out (dx +3, then -3) leave nothing
     * pending, and flush then emits no move.
     */
    fun peekPendingMove(): Boolean {
        synchronized(lock) {
            return accumulatedDx != 0 || accumulatedDy != 0
        }
    }

    private fun flushAccumulatedMove() {
        if (accumulatedDx != 0 || accumulatedDy != 0) {
            queue.addLast(
                MouseMoveMessage(
                    sequenceNumber = moveSequence,
                    timestampMs = moveTimestamp,
                    dx = accumulatedDx.toShort(),
                    dy = accumulatedDy.toShort()
                )
            )
            accumulatedDx = 0
            accumulatedDy = 0
        }
    }

    private fun dropOldMoves() {
        val filtered = queue.filterNot { it is MouseMoveMessage }
        queue.clear()
        filtered.forEach { queue.addLast(it) }
    }

    private fun dequeueReady() {
        while (queue.isNotEmpty()) {
            val message = queue.removeFirst()
            onMessageReady(message)
        }
    }
}
