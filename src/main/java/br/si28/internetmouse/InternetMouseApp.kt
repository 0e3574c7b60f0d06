package br.si28.internetmouse

import android.app.Application
import br.si28.internetmouse.data.identity.KeystoreIdentity
import br.si28.internetmouse.data.local.PcRepository
import br.si28.internetmouse.data.network.NsdDiscovery
import br.si28.internetmouse.data.network.ServerApiClient
import br.si28.internetmouse.data.network.ServerConfig
import br.si28.internetmouse.data.network.ServerConnectionHub
import br.si28.internetmouse.data.network.ServerTokenStore
import br.si28.internetmouse.data.session.RemoteSessionController
import br.si28.internetmouse.data.update.AppUpdateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class InternetMouseApp : Application() {

    lateinit var identity: KeystoreIdentity
        private set

    lateinit var pcRepository: PcRepository
        private set

    lateinit var nsdDiscovery: NsdDiscovery
        private set

    lateinit var serverConfig: ServerConfig
        private set
    lateinit var serverApi: ServerApiClient
        private set
    lateinit var serverHub: ServerConnectionHub
        private set
    lateinit var sessionController: RemoteSessionController
        private set

    val appScope = CoroutineScope(SupervisorJob())

    lateinit var appUpdateRepository: AppUpdateRepository
        private set

    override fun onCreate() {
        super.onCreate()
        identity = KeystoreIdentity.loadOrCreate(this)
        pcRepository = PcRepository(this)
        nsdDiscovery = NsdDiscovery(this)

        serverConfig = ServerConfig(
            baseUrl = "http://203.0.113.10",
            apiPrefix = "/internetmouse/api/v1",
            relayPrefix = "/internetmouse/ws/v1"
        )
        val tokenStore = ServerTokenStore(this)
        serverApi = ServerApiClient(serverConfig, identity, tokenStore)
        serverHub = ServerConnectionHub(serverConfig, identity, serverApi, appScope)
        sessionController = RemoteSessionController(
            context = applicationContext,
            identity = identity,
            pcRepository = pcRepository,
            api = serverApi,
            config = serverConfig,
            scope = appScope,
            hub = serverHub
        )

        appUpdateRepository = AppUpdateRepository.create(
            this,
            "http://203.0.113.10/internetmouse/app/version.json",
            39,
            true
        )
    }
}
