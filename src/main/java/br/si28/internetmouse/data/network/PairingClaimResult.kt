package br.si28.internetmouse.data.network

/**
 * The PC a claimed pairing links to. Data class equality compares pcPublicKey by array reference,
 * not content.
 */
data class PairingClaimResult(
    val pairingId: String,
    val pairedDeviceId: String,
    val pcDeviceId: String,
    val pcDisplayName: String,
    val pcFingerprint: String,
    val pcPublicKey: ByteArray,
)
