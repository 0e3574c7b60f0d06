/*
 * Converts protocol messages to and from MessagePack bytes. Each message becomes one array whose
 * first three elements are the type id, sequence number and timestamp, followed by the fields of
 * that message type. encode picks the layout from the message's runtime class. decode reads the
 * header, picks the layout from the type id, and reads the remaining fields in the same order, so
 * a field added, removed or reordered in one direction must change identically in the other.
 * Binary fields in the session messages are length-prefixed, and their lengths are checked against
 * the input size while decoding.
 */
package br.si28.internetmouse.protocol

import org.msgpack.core.MessageBufferPacker
import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker

/**
 * Holds no state; each call creates and discards its own packer or unpacker.
 */
object ProtocolCodec {
    /**
     * Returns a fresh byte array holding one MessagePack array; the count given to packArrayHeader
     * must equal the number of values packed after it, or the output will not decode as one
     * well-formed array.
     */
    fun encode(message: ProtocolMessage): ByteArray {
        val packer = MessagePack.newDefaultBufferPacker()

        when (message) {
            is SessionChallengeMessage -> {
                // Eight elements: three header values plus deviceId, publicKey, fingerprint,
                // protocolVersion and nonce (3 + 5 = 8).
                packer.packArrayHeader(8)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packString(message.deviceId)
                // Binary fields are written as a length header followed by the raw bytes; decode
                // reads them back with readBinary, which rejects lengths larger than the bytes
                // remaining.
                packer.packBinaryHeader(message.publicKey.size).addPayload(message.publicKey)
                packer.packString(message.fingerprint)
                packer.packByte(message.protocolVersion)
                packer.packBinaryHeader(message.nonce.size).addPayload(message.nonce)
            }

            is SessionResponseMessage -> {
                // Same layout as the challenge, field for field; only the type id in the first
                // element tells the two apart on decode.
                packer.packArrayHeader(8)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packString(message.deviceId)
                packer.packBinaryHeader(message.publicKey.size).addPayload(message.publicKey)
                packer.packString(message.fingerprint)
                packer.packByte(message.protocolVersion)
                packer.packBinaryHeader(message.nonce.size).addPayload(message.nonce)
            }

            is SessionStartMessage -> {
                packer.packArrayHeader(4)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packString(message.androidAppVersion)
            }

            is SessionAcceptMessage -> {
                packer.packArrayHeader(5)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packString(message.windowsAppVersion)
                packer.packString(message.pcName)
            }

            is MouseMoveMessage -> {
                // 3 header values + dx + dy = 5; the deltas are 16-bit signed, so one message
                // carries at most -32768..32767 on each axis.
                packer.packArrayHeader(5)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packShort(message.dx)
                packer.packShort(message.dy)
            }

            is MouseButtonMessage -> {
                packer.packArrayHeader(6)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                // Button and action travel as their byte ids; decode maps them back through
                // MouseButton.fromId and a search over the ButtonAction entries.
                packer.packByte(message.button.id)
                packer.packByte(message.action.id)
                packer.packByte(message.buttonsState)
            }

            is MouseWheelMessage -> {
                packer.packArrayHeader(5)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packShort(message.verticalDelta)
                packer.packShort(message.horizontalDelta)
            }

            is KeyEventMessage -> {
                // 3 header values + 7 key fields = 10; action is written as its byte id, but
                // decode only tells 0 apart from every other value.
                packer.packArrayHeader(10)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packByte(message.action.id)
                packer.packInt(message.androidKeyCode)
                packer.packInt(message.androidScanCode)
                packer.packInt(message.unicodeChar)
                packer.packInt(message.metaState)
                packer.packInt(message.repeatCount)
                packer.packInt(message.deviceId)
            }

            is ReleaseAllMessage -> {
                // Release-all and heartbeat carry only the shared header, so their arrays have
                // exactly three elements, the minimum decode accepts.
                packer.packArrayHeader(3)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
            }

            is KeyboardSettingsMessage -> {
                packer.packArrayHeader(6)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packByte(message.mode.id)
                packer.packByte(message.layout.id)
                packer.packString(message.deviceLabel)
            }

            is PingMessage -> {
                packer.packArrayHeader(4)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packInt(message.pingId)
            }

            is PongMessage -> {
                packer.packArrayHeader(5)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
                packer.packInt(message.pingId)
                // serverTimestampMs follows pingId; decode reads them in this same order.
                packer.packLong(message.serverTimestampMs)
            }

            is HeartbeatMessage -> {
                packer.packArrayHeader(3)
                packer.packByte(message.type.id)
                packer.packLong(message.sequenceNumber)
                packer.packLong(message.timestampMs)
            }
        }

        // Closing first flushes buffered output, so toByteArray returns the complete message.
        packer.close()
        return packer.toByteArray()
    }

    /**
     * Reads one message from the start of data. It throws IllegalArgumentException when the array
     * has fewer than three elements, when a binary length exceeds the input, or when the type has
     * no branch. MessagePack's own exceptions propagate on malformed or truncated input.
     */
    fun decode(data: ByteArray): ProtocolMessage {
        val unpacker = MessagePack.newDefaultUnpacker(data)
        val arraySize = unpacker.unpackArrayHeader()

        // Only the three shared header fields are required here; the element count is not compared
        // with the type, so the fields that follow are read purely by type, in encode's order.
        require(arraySize >= 3) { "Invalid message size" }

        // Type, sequence number and timestamp are read before the branch because every layout
        // starts with them.
        val type = MessageType.fromId(unpacker.unpackByte())
        val seq = unpacker.unpackLong()
        val ts = unpacker.unpackLong()

        // A type id that fromId returns but that this when does not list reaches the else branch
        // and throws IllegalArgumentException.
        val message = when (type) {
            MessageType.SESSION_CHALLENGE -> {
                // Named arguments are evaluated in source order, so these unpack calls consume
                // fields exactly as encode wrote them; data.size bounds both binary fields.
                SessionChallengeMessage(
                    seq, ts,
                    deviceId = unpacker.unpackString(),
                    publicKey = readBinary(unpacker, data.size),
                    fingerprint = unpacker.unpackString(),
                    protocolVersion = unpacker.unpackByte(),
                    nonce = readBinary(unpacker, data.size)
                )
            }

            MessageType.SESSION_RESPONSE -> {
                SessionResponseMessage(
                    seq, ts,
                    deviceId = unpacker.unpackString(),
                    publicKey = readBinary(unpacker, data.size),
                    fingerprint = unpacker.unpackString(),
                    protocolVersion = unpacker.unpackByte(),
                    nonce = readBinary(unpacker, data.size)
                )
            }

            MessageType.SESSION_START -> {
                SessionStartMessage(
                    seq, ts,
                    androidAppVersion = unpacker.unpackString()
                )
            }

            MessageType.SESSION_ACCEPT -> {
                SessionAcceptMessage(
                    seq, ts,
                    windowsAppVersion = unpacker.unpackString(),
                    pcName = unpacker.unpackString()
                )
            }

            MessageType.MOUSE_MOVE -> {
                MouseMoveMessage(
                    seq, ts,
                    dx = unpacker.unpackShort(),
                    dy = unpacker.unpackShort()
                )
            }

            MessageType.MOUSE_BUTTON -> {
                // The action byte is matched against the ButtonAction ids with first, which throws
                // NoSuchElementException when no entry has that id.
                MouseButtonMessage(
                    seq, ts,
                    button = MouseButton.fromId(unpacker.unpackByte()),
                    action = unpacker.unpackByte().let { actionId -> ButtonAction.entries.first { it.id == actionId } },
                    buttonsState = unpacker.unpackByte()
                )
            }

            MessageType.MOUSE_WHEEL -> {
                MouseWheelMessage(
                    seq, ts,
                    verticalDelta = unpacker.unpackShort(),
                    horizontalDelta = unpacker.unpackShort()
                )
            }

            MessageType.KEY_EVENT -> {
                // The action byte is not looked up: 0 becomes DOWN and any other value becomes UP,
                // so for example both 1 and 5 decode as UP.
                KeyEventMessage(
                    seq, ts,
                    action = if (unpacker.unpackByte().toInt() == 0) KeyAction.DOWN else KeyAction.UP,
                    androidKeyCode = unpacker.unpackInt(),
                    androidScanCode = unpacker.unpackInt(),
                    unicodeChar = unpacker.unpackInt(),
                    metaState = unpacker.unpackInt(),
                    repeatCount = unpacker.unpackInt(),
                    deviceId = unpacker.unpackInt()
                )
            }

            MessageType.RELEASE_ALL -> {
                ReleaseAllMessage(seq, ts)
            }

            MessageType.KEYBOARD_SETTINGS -> {
                KeyboardSettingsMessage(
                    seq, ts,
                    mode = KeyboardMode.fromId(unpacker.unpackByte()),
                    layout = KeyboardLayout.fromId(unpacker.unpackByte()),
                    deviceLabel = unpacker.unpackString()
                )
            }

            MessageType.PING -> {
                PingMessage(
                    seq, ts,
                    pingId = unpacker.unpackInt()
                )
            }

            MessageType.PONG -> {
                PongMessage(
                    seq, ts,
                    pingId = unpacker.unpackInt(),
                    serverTimestampMs = unpacker.unpackLong()
                )
            }

            MessageType.HEARTBEAT -> {
                HeartbeatMessage(seq, ts)
            }

            else -> throw IllegalArgumentException("Unsupported decode type: $type")
        }

        // Reached only after the whole message is built; any bytes after this array are left
        // unread.
        unpacker.close()
        return message
    }

    /**
     * Writes raw bytes with no header and returns the packer for chaining; callers must first
     * write packBinaryHeader with the same size so that readBinary reads back exactly these bytes.
     */
    private fun MessageBufferPacker.addPayload(bytes: ByteArray): MessageBufferPacker {
        this.writePayload(bytes)
        return this
    }

    // Reads a msgpack binary field: header with the length, then the raw payload
    private fun readBinary(unpacker: MessageUnpacker): ByteArray {
        val length = unpacker.unpackBinaryHeader()
        val bytes = ByteArray(length)
        unpacker.readPayload(bytes, 0, length)
        return bytes
    }

    // Same as readBinary, but the announced length must fit in the bytes left in the message
    private fun readBinary(unpacker: MessageUnpacker, totalSize: Int): ByteArray {
        // totalReadBytes counts the bytes already consumed, including this header, so totalSize
        // minus it is what remains; for example, with a 100-byte message and 40 bytes read, a
        // length of 70 exceeds the 60 remaining and is rejected.
        val length = unpacker.unpackBinaryHeader()
        require(length >= 0 && length <= totalSize - unpacker.totalReadBytes) {
            "Invalid binary length: $length"
        }
        // Allocation happens only after the check, so an announced length can never allocate more
        // than the input's own size.
        val bytes = ByteArray(length)
        unpacker.readPayload(bytes, 0, length)
        return bytes
    }
}
