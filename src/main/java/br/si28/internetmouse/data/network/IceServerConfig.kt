package br.si28.internetmouse.data.network

/**
 * One STUN or TURN server from the server's credentials; username and credential are null for
 * servers that need none.
 */
data class IceServerConfig(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
