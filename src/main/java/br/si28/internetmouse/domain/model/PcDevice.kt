/*
 * Holds a PC's identity, fingerprint, public key and optional host and vpsDeviceId; unset fields
 * default to port 8765, offline and protocol 1.
 */
package br.si28.internetmouse.domain.model

data class PcDevice(
    val deviceId: String,
    val displayName: String,
    val fingerprint: String,
    val publicKey: ByteArray,
    val host: String? = null,
    val port: Int = 8765,
    val vpsDeviceId: String? = null,
    val isOnline: Boolean = false,
    val lastSeenMs: Long = 0L,
    val protocolVersion: Int = 1,
)
