/*
 * Carries pairing values in which only port and fingerprint are non-null.
 */
package br.si28.internetmouse.pairing

data class PairingPayload(
    val host: String?,
    val port: Int,
    val fingerprint: String,
    val pairingCode: String?,
    val pcName: String?,
    val vpsPairingId: String? = null,
    val vpsToken: String? = null,
    val serverDeviceId: String? = null,
    val serverBaseUrl: String? = null,
) {
    /**
     * True only if both vpsPairingId and vpsToken are non-null and not blank, so a token of spaces
     * gives false.
     */
    val hasVpsCredentials: Boolean get() = !vpsPairingId.isNullOrBlank() && !vpsToken.isNullOrBlank()
}
