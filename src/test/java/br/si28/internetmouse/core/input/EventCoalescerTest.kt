/*
 * Checks that EventCoalescer holds mouse moves, adding up their deltas, and passes them to its
 * sink only on flush or just before some other message. The sink appends to out, so each test
 * reads what was sent, in order. JUnit builds a new instance for each test, so out starts empty
 * every time.
 */
package br.si28.internetmouse.core.input

import br.si28.internetmouse.protocol.ButtonAction
import br.si28.internetmouse.protocol.MouseButton
import br.si28.internetmouse.protocol.MouseButtonMessage
import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.ProtocolMessage
import org.junit.Assert.assertEquals
import org.junit.Test

class EventCoalescerTest {
    private val out = mutableListOf<ProtocolMessage>()
    private val coalescer = EventCoalescer { out += it }

    @Test
    fun movesAddUpUntilFlushUnderTheLastSequence() {
        // Held moves add up per axis: 3+5=8 and -4+1=-3. The merged move keeps the second move's
        // first two values (2, 20). The second flush adds nothing because nothing is held.
        coalescer.enqueue(MouseMoveMessage(1, 10, 3, -4))
        coalescer.enqueue(MouseMoveMessage(2, 20, 5, 1))
        assertEquals(emptyList<ProtocolMessage>(), out)
        coalescer.flush()
        coalescer.flush()
        assertEquals(listOf(MouseMoveMessage(2, 20, 8, -3)), out)
    }

    @Test
    fun otherMessageGoesOutAtOnceAfterThePendingMove() {
        val click = MouseButtonMessage(2, 20, MouseButton.LEFT, ButtonAction.DOWN, 1)
        coalescer.enqueue(MouseMoveMessage(1, 10, 7, 0))
        // A non-move message first sends the held move and then goes out itself, with no flush
        // needed.
        coalescer.enqueue(click)
        assertEquals(listOf(MouseMoveMessage(1, 10, 7, 0), click), out)
    }

    @Test
    fun sumIsClampedToShortRangeAndANetZeroSendsNothing() {
        // 30000+30000=60000 clamps to 32767, and -60000 clamps to -32768. Then 5 and -5 sum to
        // zero on both axes, so that flush sends nothing.
        coalescer.enqueue(MouseMoveMessage(1, 1, 30_000, -30_000))
        coalescer.enqueue(MouseMoveMessage(2, 2, 30_000, -30_000))
        coalescer.flush()
        coalescer.enqueue(MouseMoveMessage(3, 3, 5, 0))
        coalescer.enqueue(MouseMoveMessage(4, 4, -5, 0))
        coalescer.flush()
        assertEquals(listOf(MouseMoveMessage(2, 2, Short.MAX_VALUE, Short.MIN_VALUE)), out)
    }
}
