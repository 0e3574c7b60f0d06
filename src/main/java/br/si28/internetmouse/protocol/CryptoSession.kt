/*
 * Derives one AES-256-GCM key per session from ECDH plus HKDF-SHA256 and uses it to seal and open
 * frames. Both peers must call deriveSessionId and deriveSession with the same two nonces, and
 * buildCanonicalSalt sorts them so argument order does not matter. encrypt numbers frames from a
 * counter under sendLock. decrypt reads the number back from the frame header, authenticates the
 * frame, then checks the number against ReplayWindow under recvLock.
 */
package br.si28.internetmouse.protocol

import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoSession private constructor(
    private val sessionKey: ByteArray,
    private val sessionId: Int
) {
    companion object {
        private const val HKDF_INFO = "internetmouse-session-v1"

        /**
         * A new SecureRandom is used on each call. The default size is 16 bytes.
         */
        fun generateNonce(size: Int = 16): ByteArray {
            val nonce = ByteArray(size)
            SecureRandom().nextBytes(nonce)
            return nonce
        }

        fun deriveSession(
            localPrivateKey: PrivateKey,
            remotePublicKeyBytes: ByteArray,
            nonceA: ByteArray,
            nonceB: ByteArray,
            sessionId: Int
        ): CryptoSession {
            // The remote bytes must be an X.509-encoded EC public key on the local key's curve.
            // Otherwise generatePublic or doPhase throws, and the exception reaches the caller.
            val keyFactory = KeyFactory.getInstance("EC")
            val remotePublicKey = keyFactory.generatePublic(
                X509EncodedKeySpec(remotePublicKeyBytes)
            )
            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(localPrivateKey)
            keyAgreement.doPhase(remotePublicKey, true)
            val sharedSecret = keyAgreement.generateSecret()

            val salt = buildCanonicalSalt(nonceA, nonceB)
            // The 32-byte output is the AES-256 key.
            val sessionKey = hkdfSha256(sharedSecret, salt, HKDF_INFO.toByteArray(), 32)
            return CryptoSession(sessionKey, sessionId)
        }

        /**
         * Reads the first 4 bytes of SHA-256 over the sorted nonces as a big-endian Int. A hash
         * starting 00 00 00 00 would give 0, which is mapped to 1, so the id is never 0.
         */
        fun deriveSessionId(nonceA: ByteArray, nonceB: ByteArray): Int {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(buildCanonicalSalt(nonceA, nonceB))
            val id = ByteBuffer.wrap(hash, 0, 4).int
            return if (id == 0) 1 else id
        }

        // Ordena os nonces para que ambos os lados obtenham o mesmo salt
        private fun buildCanonicalSalt(nonceA: ByteArray, nonceB: ByteArray): ByteArray =
            if (compareBytes(nonceA, nonceB) <= 0) nonceA + nonceB else nonceB + nonceA

        /**
         * Compares bytes as unsigned values: 0x80 vs 0x7F compares 128 to 127, not -128 to 127.
         * When one array is a prefix of the other, the shorter one sorts first.
         */
        private fun compareBytes(a: ByteArray, b: ByteArray): Int {
            for (i in 0 until minOf(a.size, b.size)) {
                val cmp = (a[i].toInt() and 0xFF).compareTo(b[i].toInt() and 0xFF)
                if (cmp != 0) return cmp
            }
            return a.size.compareTo(b.size)
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
            val extractMac = Mac.getInstance("HmacSHA256")
            extractMac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
            // Extract step: the pseudorandom key is HMAC-SHA256 keyed by the salt over the shared
            // secret.
            val prk = extractMac.doFinal(ikm)

            val expandMac = Mac.getInstance("HmacSHA256")
            val result = ByteArray(length)
            var t = ByteArray(0)
            var offset = 0
            var counter = 1
            // Expand step: each block is HMAC(prk, previous block, info, counter byte), and blocks
            // are appended until length bytes are filled. With length 32 and 32-byte HMAC output,
            // one round is enough.
            while (offset < length) {
                expandMac.init(SecretKeySpec(prk, "HmacSHA256"))
                expandMac.update(t)
                expandMac.update(info)
                expandMac.update(counter.toByte())
                t = expandMac.doFinal()
                val copyLen = minOf(t.size, length - offset)
                System.arraycopy(t, 0, result, offset, copyLen)
                offset += copyLen
                counter++
            }
            return result
        }
    }

    /**
     * Starts at 0 and is incremented before use, so the first frame carries sequence 1.
     */
    private var sendSequence = 0L
    private val replayWindow = ReplayWindow()
    private val sendLock = Any()
    private val recvLock = Any()

    // Frame: AAD (16 bytes) + conteúdo cifrado + tag GCM (16 bytes)
    fun encrypt(messageType: MessageType, plaintext: ByteArray): ByteArray = synchronized(sendLock) {
        // The nonce is sessionId plus this counter, so a value must never repeat under one key.
        // The lock keeps two threads from taking the same number.
        sendSequence++
        val seq = sendSequence
        val aad = buildAad(messageType, seq)
        val nonce = buildNonce(seq)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        // The JCE GCM output is the ciphertext followed by a 16-byte tag (128 bits). The frame is
        // the 16-byte header plus that output, so an empty plaintext gives a 32-byte frame.
        val combined = cipher.doFinal(plaintext)
        val encContent = combined.copyOfRange(0, combined.size - 16)
        val authTag = combined.copyOfRange(combined.size - 16, combined.size)
        aad + encContent + authTag
    }

    fun decrypt(encryptedFrame: ByteArray): ByteArray? {
        // 32 bytes is the header plus the tag, the smallest frame that can hold both.
        if (encryptedFrame.size < 32) return null
        val aad = encryptedFrame.copyOfRange(0, 16)
        val encContent = encryptedFrame.copyOfRange(16, encryptedFrame.size - 16)
        val authTag = encryptedFrame.copyOfRange(encryptedFrame.size - 16, encryptedFrame.size)
        // Reads bytes 5 to 12, where buildAad writes the sequence. Because the header is the AAD
        // and the nonce uses the local sessionId, an altered header fails the tag check.
        val extractedSeq = ByteBuffer.wrap(aad, 5, 8).long

        return synchronized(recvLock) {
            val plaintext = try {
                val nonce = buildNonce(extractedSeq)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(sessionKey, "AES"), GCMParameterSpec(128, nonce))
                cipher.updateAAD(aad)
                cipher.doFinal(encContent + authTag)
            } catch (_: Exception) { return@synchronized null }
            try {
                // Runs only after authentication, so only genuine sequence numbers reach the
                // window. A rejected or throwing check yields null.
                if (!replayWindow.validate(extractedSeq, System.currentTimeMillis())) return@synchronized null
            } catch (_: Exception) { return@synchronized null }
            plaintext
        }
    }

    /**
     * Header layout: byte 0 is 0x01, bytes 1 to 4 hold sessionId, bytes 5 to 12 the big-endian
     * sequence, byte 13 the message type id, and bytes 14 and 15 stay 0.
     */
    private fun buildAad(messageType: MessageType, sequenceNumber: Long): ByteArray {
        val aad = ByteArray(16)
        aad[0] = 0x01
        ByteBuffer.wrap(aad, 1, 4).putInt(sessionId)
        ByteBuffer.wrap(aad, 5, 8).putLong(sequenceNumber)
        aad[13] = messageType.id
        return aad
    }

    /**
     * 12-byte GCM IV: sessionId in 4 bytes, then the sequence in 8 bytes. For sessionId 1 and
     * sequence 1 it is 00 00 00 01 followed by seven 00 bytes and 01.
     */
    private fun buildNonce(sequenceNumber: Long): ByteArray {
        val nonce = ByteArray(12)
        ByteBuffer.wrap(nonce, 0, 4).putInt(sessionId)
        ByteBuffer.wrap(nonce, 4, 8).putLong(sequenceNumber)
        return nonce
    }
}
