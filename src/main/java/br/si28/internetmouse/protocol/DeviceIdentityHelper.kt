/*
 * Creates secp256r1 (P-256) EC key pairs and short hex fingerprints of public key bytes.
 */
package br.si28.internetmouse.protocol

import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.ECGenParameterSpec

object DeviceIdentityHelper {
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class)
    fun generateKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        return generator.generateKeyPair()
    }

    fun computeFingerprint(publicKeyBytes: ByteArray): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(publicKeyBytes)
        // Keeps the first 16 lowercase hex characters, which are the first 8 bytes of the SHA-256
        // hash.
        return hash.joinToString("") { "%02x".format(it) }.take(16)
    }
}
