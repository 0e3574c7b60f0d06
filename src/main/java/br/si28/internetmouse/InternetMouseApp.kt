/*
 * Builds the app's shared objects once per process in onCreate and exposes them as properties that
 * only this class can assign. Identity, local repository and discovery come first. Then the server
 * config is built, and its base URL can be replaced through a JVM system property. The API client,
 * connection hub and session controller are chained so that each one receives the objects built
 * before it. All of their coroutine work runs in one application-wide scope.
 */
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

    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling its siblings or the scope
     * itself, and nothing here ever cancels this scope.
     */
    val appScope = CoroutineScope(SupervisorJob())

    lateinit var appUpdateRepository: AppUpdateRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // The identity must exist before the API client, hub and session controller, since each of
        // them is given it.
        identity = KeystoreIdentity.loadOrCreate(this)
        pcRepository = PcRepository(this)
        nsdDiscovery = NsdDiscovery(this)

        // The JVM property points the app at another server (a test's stand-in on loopback)
        val serverBaseUrl = System.getProperty("internetmouse.server") ?: BuildConfig.SERVER_BASE_URL
        serverConfig = ServerConfig(
            baseUrl = serverBaseUrl,
            apiPrefix = BuildConfig.API_PREFIX,
            wsPrefix = BuildConfig.WS_PREFIX
        )
        val tokenStore = ServerTokenStore(this)
        serverApi = ServerApiClient(serverConfig, identity, tokenStore)
        serverHub = ServerConnectionHub(serverConfig, identity, serverApi, appScope)
        sessionController = RemoteSessionController(
            appContext = applicationContext,
            identity = identity,
            pcRepository = pcRepository,
            serverApi = serverApi,
            serverConfig = serverConfig,
            scope = appScope,
            serverHub = serverHub
        )
        // The hub is started last among the server objects, once every property it and the session
        // controller were built from has been assigned.
        serverHub.start()

        // The build's base URL is stripped from the front of the manifest URL and the remaining
        // path is appended to the chosen base, without that base's trailing slashes. For example,
        // if the manifest URL is the build base followed by /u.json, the result is the overriding
        // base plus /u.json.
        appUpdateRepository = AppUpdateRepository.create(
            this,
            serverBaseUrl.trimEnd('/') + BuildConfig.UPDATE_MANIFEST_URL.removePrefix(BuildConfig.SERVER_BASE_URL),
            BuildConfig.VERSION_CODE,
            BuildConfig.UPDATE_CHECK_ENABLED
        )
    }
}
