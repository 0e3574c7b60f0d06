/*
 * Keeps the list of saved PCs for the home screen and overlays live LAN discovery onto it,
 * matching by fingerprint or device id. The init block loads stored PCs, starts NSD discovery and
 * collects its results; onCleared stops discovery. pairFromQr turns a scanned pairing payload into
 * a saved PcDevice. It claims through the server API when the payload carries server credentials,
 * or builds a LAN-only entry from the host otherwise. Results go out as a one-line pairing
 * message, with a busy flag that is true while pairing runs.
 */
package br.si28.internetmouse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.data.local.PcRepository
import br.si28.internetmouse.data.network.NsdDiscovery
import br.si28.internetmouse.data.network.ServerApiClient
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.pairing.PairingPayload
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the Application is not an InternetMouseApp.
     */
    private val app = application as InternetMouseApp
    private val pcRepository = app.pcRepository
    private val nsdDiscovery = app.nsdDiscovery
    private val serverApi = app.serverApi

    /**
     * Three paths write this flow: refresh, the discovery collector and the pairing paths (through
     * refresh).
     */
    private val _pcs = MutableStateFlow<List<PcDevice>>(emptyList())
    val pcs: StateFlow<List<PcDevice>> = _pcs.asStateFlow()

    private val _pairingMessage = MutableStateFlow<String?>(null)
    val pairingMessage: StateFlow<String?> = _pairingMessage.asStateFlow()

    private val _pairingBusy = MutableStateFlow(false)
    val pairingBusy: StateFlow<Boolean> = _pairingBusy.asStateFlow()

    /**
     * refresh runs first, so saved PCs show before discovery emits anything.
     */
    init {
        refresh()
        nsdDiscovery.start()
        viewModelScope.launch {
            // Overlay live LAN discovery data onto the saved PCs that match by fingerprint or device id
            nsdDiscovery.discovered.collect { found ->
                val merged = pcRepository.getAll().toMutableList()
                found.forEach { d ->
                    val idx = merged.indexOfFirst { it.fingerprint == d.fingerprint || it.deviceId == d.deviceId }
                    if (idx >= 0) {
                        merged[idx] = merged[idx].copy(
                            host = d.host,
                            port = d.port,
                            isOnline = true,
                            lastSeenMs = d.lastSeenMs
                        )
                    }
                }
                _pcs.value = merged
            }
        }
    }

    /**
     * Replaces any discovery overlay with plain repository data until the next discovery emission.
     */
    fun refresh() {
        _pcs.value = pcRepository.getAll()
    }

    fun clearPairingMessage() {
        _pairingMessage.value = null
    }

    fun showPairingError(message: String) {
        _pairingMessage.value = message
    }

    /**
     * The message is cleared first. The busy flag is reset in finally, so it clears even when an
     * exception or cancellation ends the coroutine.
     */
    fun pairFromQr(payload: PairingPayload) {
        viewModelScope.launch {
            _pairingBusy.value = true
            _pairingMessage.value = null
            try {
                if (payload.hasVpsCredentials) {
                    // ensureRegistered and claimPairing return their failures as Result values,
                    // which surface only through the pairing message.
                    serverApi.ensureRegistered().onSuccess { reg ->
                        serverApi.claimPairing(reg.accessToken, payload.vpsPairingId!!, payload.vpsToken!!).fold(
                            onSuccess = { claim ->
                                val pc = PcDevice(
                                    deviceId = claim.pcDeviceId,
                                    displayName = claim.pcDisplayName.ifBlank { payload.pcName ?: "PC" },
                                    fingerprint = claim.pcFingerprint.ifBlank { payload.fingerprint },
                                    publicKey = claim.pcPublicKey,
                                    host = payload.host,
                                    port = payload.port,
                                    vpsDeviceId = claim.pcDeviceId,
                                    isOnline = true,
                                    lastSeenMs = System.currentTimeMillis()
                                )
                                pcRepository.save(pc)
                                refresh()
                                _pairingMessage.value = "PC vinculado: ${pc.displayName}"
                            },
                            onFailure = { e ->
                                _pairingMessage.value = "Falha no pareamento: ${e.message}"
                            }
                        )
                    }.onFailure { e ->
                        _pairingMessage.value = "Falha ao registrar na VPS: ${e.message}"
                    }
                } else {
                    val host = payload.host
                    // Without server credentials, a local host is the only way to reach the PC.
                    if (host.isNullOrBlank()) {
                        _pairingMessage.value = "QR sem IP local e sem dados de internet"
                    } else {
                        val pc = PcDevice(
                            deviceId = "manual-${System.currentTimeMillis()}",
                            displayName = payload.pcName ?: "PC",
                            fingerprint = payload.fingerprint,
                            publicKey = ByteArray(0),
                            host = host,
                            port = payload.port,
                            isOnline = true,
                            lastSeenMs = System.currentTimeMillis()
                        )
                        pcRepository.save(pc)
                        refresh()
                        _pairingMessage.value = "PC vinculado (somente LAN): ${pc.displayName}"
                    }
                }
            } finally {
                _pairingBusy.value = false
            }
        }
    }

    override fun onCleared() {
        // Discovery is stopped here; viewModelScope cancels the collector coroutine on its own.
        nsdDiscovery.stop()
    }
}
