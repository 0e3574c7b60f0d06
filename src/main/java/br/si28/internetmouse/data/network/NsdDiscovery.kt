package br.si28.internetmouse.data.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import br.si28.internetmouse.domain.model.PcDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Finds PCs on the LAN through mDNS. Each PC advertises SERVICE_TYPE with its device id ("id")
 * and fingerprint ("fp") in the TXT record; a found service is resolved for its host and port.
 */
class NsdDiscovery(context: Context) {

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /** Resolved PCs keyed by service name, since a lost service reports only its name. */
    private val found = MutableStateFlow<Map<String, PcDevice>>(emptyMap())
    val discovered: Flow<List<PcDevice>> = found.map { it.values.toList() }

    /** Null while stopped; NsdManager refuses a listener that is already, or not, registered. */
    private var listener: NsdManager.DiscoveryListener? = null

    fun start() {
        if (listener != null) return
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "NSD: descoberta iniciada $serviceType")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                nsdManager.resolveService(service, ResolveListener())
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                found.update { it - service.serviceName }
            }

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "NSD: falha ao iniciar descoberta ($errorCode)")
                listener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        listener = l
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
    }

    fun stop() {
        val l = listener ?: return
        listener = null
        nsdManager.stopServiceDiscovery(l)
        found.value = emptyMap()
    }

    private inner class ResolveListener : NsdManager.ResolveListener {
        override fun onServiceResolved(info: NsdServiceInfo) {
            val host = info.host?.hostAddress ?: return
            val attrs = info.attributes
            val pc = PcDevice(
                deviceId = attrs["id"]?.toString(Charsets.UTF_8).orEmpty(),
                displayName = info.serviceName,
                fingerprint = attrs["fp"]?.toString(Charsets.UTF_8).orEmpty(),
                publicKey = ByteArray(0),
                host = host,
                port = info.port,
                isOnline = true,
                lastSeenMs = System.currentTimeMillis(),
            )
            found.update { it + (info.serviceName to pc) }
        }

        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
            Log.w(TAG, "NSD: falha ao resolver ${info.serviceName} ($errorCode)")
        }
    }

    companion object {
        private const val TAG = "InternetMouse"
        private const val SERVICE_TYPE = "_internetmouse._tcp."
    }
}
