/*
 * Builds both ends of a CryptoSession from fresh key pairs and nonces, with each side passing its
 * own private key and nonce first. The tests then check that a frame encrypted by one end decrypts
 * on the other. They also check that altered bytes are refused without spending the receiver's
 * sequence, and that a replayed frame is refused. JUnit creates a new instance for every test, so
 * each test gets its own keys, nonces and sessions.
 */
package br.si28.internetmouse.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CryptoSessionTest {
    private val a = DeviceIdentityHelper.generateKeyPair()
    private val b = DeviceIdentityHelper.generateKeyPair()
    private val nonceA = CryptoSession.generateNonce()
    private val nonceB = CryptoSession.generateNonce()
    /**
     * The two nonces are passed in opposite orders, yet the first test requires both ids to be
     * equal.
     */
    private val idA = CryptoSession.deriveSessionId(nonceA, nonceB)
    private val idB = CryptoSession.deriveSessionId(nonceB, nonceA)
    private val sender = CryptoSession.deriveSession(a.private, b.public.encoded, nonceA, nonceB, idA)
    private val receiver = CryptoSession.deriveSession(b.private, a.public.encoded, nonceB, nonceA, idB)
    private val plain = "mover".toByteArray()

    @Test
    fun bothSidesDeriveTheSameSessionWhateverTheNonceOrder() {
        assertEquals(idA, idB)
        assertArrayEquals(plain, receiver.decrypt(sender.encrypt(MessageType.MOUSE_MOVE, plain)))
    }

    @Test
    fun tamperedFrameIsRefusedAndDoesNotSpendTheSequence() {
        val frame = sender.encrypt(MessageType.KEY_EVENT, plain)
        // Each offset is altered in its own copy of the frame, so every forged frame differs from
        // the real one in exactly one bit.
        for (i in listOf(12, 13, 20, frame.size - 1)) {
            val forged = frame.copyOf()
            forged[i] = (forged[i].toInt() xor 1).toByte()
            assertNull(receiver.decrypt(forged))
        }
        // The untouched frame still decrypts after four refusals, which shows that a refused frame
        // does not advance the receiver's sequence.
        assertArrayEquals(plain, receiver.decrypt(frame))
    }

    @Test
    fun replayedFrameIsRefused() {
        val frame = sender.encrypt(MessageType.MOUSE_MOVE, plain)
        receiver.decrypt(frame)
        // The second decrypt of the same frame must return null.
        assertNull(receiver.decrypt(frame))
    }
}
