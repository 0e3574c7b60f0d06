/*
 * Builds REST and WebSocket URLs from one base URL by plain string concatenation.
 */
package br.si28.internetmouse.data.network

data class ServerConfig(
    val baseUrl: String,
    val apiPrefix: String,
    val wsPrefix: String,
) {
    fun apiUrl(path: String): String = baseUrl.trimEnd('/') + apiPrefix + path

    fun wsDeviceUrl(accessToken: String): String {
        val wsBase = baseUrl.trimEnd('/')
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        return "$wsBase$wsPrefix/device?token=$accessToken"
    }
}
