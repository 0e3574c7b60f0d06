package br.si28.internetmouse.domain.model

import br.si28.internetmouse.protocol.ProtocolVersion
import br.si28.internetmouse.protocol.TransportMode

/** Métricas da conexão. */
data class ConnectionDiagnostics(
    val transportMode: TransportMode = TransportMode.LOCAL,
    val rttMs: Int = -1,
    val avgRttMs: Int = -1,
    val packetLossPercent: Float = 0f,
    val reconnectCount: Int = 0,
    val webSocketConnected: Boolean = false,
    val mdnsFound: Boolean = false,
    val localIp: String = "",
    val lastMessageMs: Long = 0L,
    val protocolVersion: Int = ProtocolVersion.CURRENT.toInt(),
    val transportDetail: String = ""
)
