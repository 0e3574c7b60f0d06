package br.si28.internetmouse.data.network

/**
 * The phone's registration at the server; expiresIn is in seconds from when the token was issued.
 */
data class DeviceRegistration(
    val serverDeviceId: String,
    val accessToken: String,
    val expiresIn: Int,
)
