/*
 * Round-trips one instance of each of thirteen message classes through ProtocolCodec, then
 * hand-builds msgpack frames the decoder must refuse. The frame helper writes an array header, a
 * type byte and two longs, then an optional body. The refusal tests use it to produce an unknown
 * type, a SESSION_REJECT frame, a header whose count disagrees with the values written, and a
 * binary length larger than the bytes that follow. Every refusal is expected as
 * IllegalArgumentException.
 */
package br.si28.internetmouse.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.core.MessagePack
import org.robolectric.RobolectricTestRunner

// msgpack takes android.os.Build on the class path as a device, so it needs the Android host.
@RunWith(RobolectricTestRunner::class)
class ProtocolCodecTest {
    @Test
    fun everyMessageTypeRoundTrips() {
        val key = byteArrayOf(1, -2, 3)
        val nonce = ByteArray(16) { (it * 17).toByte() }
        // The values include non-ASCII strings, a 16-byte nonce with varied bytes, and the minimum
        // and maximum of Short, Int and Long, so sign and width handling are encoded both ways.
        val messages = listOf(
            SessionChallengeMessage(1, 2, "pc-ç", key, "ab12", 1, nonce),
            SessionResponseMessage(3, 4, "fone", nonce, "cd34", 1, key),
            SessionStartMessage(5, 6, "1.0.0"),
            SessionAcceptMessage(7, 8, "2.0", "Escritório"),
            MouseMoveMessage(9, 10, Short.MIN_VALUE, 300),
            MouseButtonMessage(11, 12, MouseButton.X2, ButtonAction.UP, 5),
            MouseWheelMessage(13, 14, -120, Short.MAX_VALUE),
            KeyEventMessage(15, 16, KeyAction.UP, 29, 30, 'ç'.code, 0x1001, 2, 7),
            ReleaseAllMessage(17, 18),
            KeyboardSettingsMessage(19, 20, KeyboardMode.TEXT, KeyboardLayout.US_INTL, "Teclado"),
            PingMessage(21, 22, Int.MAX_VALUE),
            PongMessage(23, 24, 9, Long.MAX_VALUE),
            HeartbeatMessage(Long.MAX_VALUE, -1),
        )
        for (message in messages) {
            val bytes = ProtocolCodec.encode(message)
            val decoded = ProtocolCodec.decode(bytes)
            assertEquals(message.javaClass, decoded.javaClass)
            assertEquals(message.type, decoded.type)
            // Re-encoding the decoded message must give the same bytes, which compares every
            // encoded field, including the byte arrays, and not just the class and type.
            assertArrayEquals(message.toString(), bytes, ProtocolCodec.encode(decoded))
        }
    }

    /**
     * size is the array header's element count; the default of 3 covers only the type byte and the
     * two longs, so a body that packs more values has to raise it.
     */
    private fun frame(type: Int, body: org.msgpack.core.MessageBufferPacker.() -> Unit = {}, size: Int = 3) =
        MessagePack.newDefaultBufferPacker().apply {
            packArrayHeader(size).packByte(type.toByte()).packLong(1).packLong(2)
            body()
            close()
        }.toByteArray()

    @Test
    fun unknownOrUndecodableTypesAreRefused() {
        // Type 0x7F, SESSION_REJECT with no fields beyond the two longs, and type 0x30 with a
        // header of two elements although three values are packed must each throw.
        for (bytes in listOf(frame(0x7F), frame(MessageType.SESSION_REJECT.id.toInt()), frame(0x30, size = 2))) {
            assertThrows(IllegalArgumentException::class.java) { ProtocolCodec.decode(bytes) }
        }
    }

    @Test
    fun binaryLengthBeyondTheMessageIsRefused() {
        // The header announces eight elements, but after the string comes a binary header claiming
        // 1000 bytes with only 40 present, and decode must throw instead of reading past the end.
        val bytes = frame(MessageType.SESSION_CHALLENGE.id.toInt(), {
            packString("pc").packBinaryHeader(1_000)
            writePayload(ByteArray(40))
        }, size = 8)
        assertThrows(IllegalArgumentException::class.java) { ProtocolCodec.decode(bytes) }
    }
}
