package br.si28.internetmouse.data.network

import android.util.Log
import br.si28.internetmouse.domain.transport.Transport
import br.si28.internetmouse.protocol.TransportMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fachada estável que repassa para o transporte ativo e permite trocá-lo a quente.
 *
 * Os dados recebidos do transporte ativo são reemitidos em um único fluxo, que continua o mesmo
 * após cada troca.
 */
class SwitchableTransport(
    initial: Transport,
    private val scope: CoroutineScope,
) : Transport {

    @Volatile private var active: Transport = initial
    private val switchMutex = Mutex()
    private var pumpJob: Job? = null
    /**
     * replay = 1 lets a subscriber that arrives after a switch still receive the most recent
     * packet.
     */
    private val incomingFlow = MutableSharedFlow<ByteArray>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        startPump(initial)
    }

    val activeTransport: Transport get() = active

    override val mode: TransportMode get() = active.mode

    override val isConnected: Boolean get() = active.isConnected

    override fun incoming(): Flow<ByteArray> = incomingFlow.asSharedFlow()

    override suspend fun connect(host: String, port: Int): Result<Unit> {
        // A disconnect stopped the pump, so it starts again for the reconnected transport.
        if (pumpJob == null) startPump(active)
        return active.connect(host, port)
    }

    override suspend fun send(data: ByteArray): Result<Unit> = active.send(data)

    override suspend fun disconnect() {
        // Only the pump and the active transport are stopped; the shared flow stays open for later
        // use.
        pumpJob?.cancel()
        pumpJob = null
        active.disconnect()
    }

    /**
     * Troca o transporte ativo. Idempotente; devolve o transporte anterior.
     */
    suspend fun switchTo(next: Transport): Transport = switchMutex.withLock {
        val previous = active
        // Switching to the transport already active is a no-op and leaves the current pump
        // running.
        if (previous === next) return@withLock previous
        // The old pump is cancelled before the new one starts, so the two transports never emit
        // into the shared flow at the same time.
        pumpJob?.cancel()
        active = next
        startPump(next)
        Log.i(
            LOG_TAG,
            "Transporte migrado: ${previous::class.simpleName} -> ${next::class.simpleName}",
        )
        previous
    }

    private fun startPump(transport: Transport) {
        pumpJob = scope.launch {
            // emit suspends only until the buffer takes the item; with 64 extra slots and
            // DROP_OLDEST it never blocks, so a slow collector loses old packets instead of
            // stalling the active transport.
            transport.incoming().collect { incomingFlow.emit(it) }
        }
    }

    companion object {
        private const val LOG_TAG = "InternetMouse"
    }
}
