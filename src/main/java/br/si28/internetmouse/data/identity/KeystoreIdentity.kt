/*
 * Loads or creates this device's identity: a random UUID device id and an EC key pair, both kept
 * in a private SharedPreferences file. loadOrCreate first makes sure the id exists and clears any
 * old AndroidKeyStore entry. It then drops stored keys whose version is below CURRENT_KEY_VERSION,
 * and finally decodes the stored Base64 keys or generates and stores a new pair. The resulting
 * object exposes the public key encoding, a fingerprint derived from it, and the private key.
 */
package br.si28.internetmouse.data.identity

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import br.si28.internetmouse.protocol.DeviceIdentityHelper
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * Only loadOrCreate builds instances, so every identity has passed the version check and key
 * loading.
 */
class KeystoreIdentity private constructor(
    val deviceId: String,
    private val keyPair: KeyPair,
) {
    val publicKeyBytes: ByteArray get() = keyPair.public.encoded
    /**
     * Recomputed from the public key encoding on each read; it changes whenever a new key pair is
     * generated.
     */
    val fingerprint: String get() = DeviceIdentityHelper.computeFingerprint(publicKeyBytes)
    val privateKey: PrivateKey get() = keyPair.private

    companion object {
        private const val PREFS = "internetmouse_identity_prefs"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_KEY_VERSION = "key_version"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val PREF_PRIVATE_KEY = "private_key_pkcs8"
        private const val PREF_PUBLIC_KEY = "public_key_spki"
        // Stored keys with an older version than this are discarded and regenerated.
        private const val CURRENT_KEY_VERSION = 2

        fun loadOrCreate(context: Context): KeystoreIdentity {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The id is created once and survives key regeneration, so a version bump changes the
            // key and fingerprint but not the device id.
            val deviceId = prefs.getString(PREF_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(PREF_DEVICE_ID, it).apply()
            }
            // Remove any identity key left in AndroidKeyStore; the key pair now lives in prefs.
            deleteLegacyKeystoreAlias()
            // A missing version reads as 0, so keys saved without one count as old. apply()
            // updates the in-memory prefs at once, so the removal is already visible to the reads
            // in loadOrCreateSoftwareKeyPair.
            if (prefs.getInt(PREF_KEY_VERSION, 0) < CURRENT_KEY_VERSION) {
                prefs.edit()
                    .remove(PREF_PRIVATE_KEY)
                    .remove(PREF_PUBLIC_KEY)
                    .putInt(PREF_KEY_VERSION, CURRENT_KEY_VERSION)
                    .apply()
            }
            val keyPair = loadOrCreateSoftwareKeyPair(prefs)
            return KeystoreIdentity(deviceId, keyPair)
        }

        private fun deleteLegacyKeystoreAlias() {
            try {
                // AndroidKeyStore must be loaded with a null parameter before its aliases can be
                // queried.
                val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
                if (ks.containsAlias(KEY_ALIAS)) {
                    ks.deleteEntry(KEY_ALIAS)
                }
            } catch (_: Exception) {
                // Cleanup is best effort; keystore failures are ignored.
            }
        }

        private fun loadOrCreateSoftwareKeyPair(
            prefs: SharedPreferences,
        ): KeyPair {
            val privateB64 = prefs.getString(PREF_PRIVATE_KEY, null)
            val publicB64 = prefs.getString(PREF_PUBLIC_KEY, null)
            // Stored keys are used only when both halves are present; if either is missing, a
            // fresh pair replaces both. Malformed Base64 or key data is not caught here, and the
            // exception propagates out of loadOrCreate.
            if (privateB64 != null && publicB64 != null) {
                val factory = KeyFactory.getInstance("EC")
                val privateKey = factory.generatePrivate(
                    PKCS8EncodedKeySpec(
                        Base64.decode(privateB64, Base64.NO_WRAP),
                    ),
                )
                val publicKey = factory.generatePublic(
                    X509EncodedKeySpec(
                        Base64.decode(publicB64, Base64.NO_WRAP),
                    ),
                )
                return KeyPair(publicKey, privateKey)
            }
            val generated = DeviceIdentityHelper.generateKeyPair()
            // Both encodings and the version go into one edit, so later calls read this same pair
            // back.
            prefs.edit()
                .putString(
                    PREF_PRIVATE_KEY,
                    Base64.encodeToString(generated.private.encoded, Base64.NO_WRAP),
                )
                .putString(
                    PREF_PUBLIC_KEY,
                    Base64.encodeToString(generated.public.encoded, Base64.NO_WRAP),
                )
                .putInt(PREF_KEY_VERSION, CURRENT_KEY_VERSION)
                .apply()
            return generated
        }

        private const val KEY_ALIAS = "internetmouse_identity"
    }
}
