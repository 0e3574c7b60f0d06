/*
 * Defines a byte-level connection contract where connect and send report failure through Result
 * and incoming exposes received data as a Flow.
 */
package br.si28.internetmouse.domain.transport

import br.si28.internetmouse.protocol.TransportMode
import kotlinx.coroutines.flow.Flow

interface Transport {
    val mode: TransportMode
    val isConnected: Boolean
    suspend fun connect(host: String, port: Int): Result<Unit>
    suspend fun disconnect()
    suspend fun send(data: ByteArray): Result<Unit>
    fun incoming(): Flow<ByteArray>
}
