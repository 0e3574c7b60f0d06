/*
 * Hosts the app's single Compose UI. Hardware key events go to an optional global handler before
 * normal dispatch. onCreate builds the view models, an update dialog and a three-route navigation
 * graph. The selected PC travels from home to control as a route argument packed by encodePc and
 * unpacked by decodePc. The controlVm instance created here is passed to both the control and
 * diagnostics routes, so diagnostics read the same view model that drives the control screen.
 */
package br.si28.internetmouse

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import br.si28.internetmouse.domain.model.ConnectionDiagnostics
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.ui.components.AppUpdateDialog
import br.si28.internetmouse.ui.keyboard.HardwareKeyGateway
import br.si28.internetmouse.ui.screens.ControlScreen
import br.si28.internetmouse.ui.screens.DiagnosticsScreen
import br.si28.internetmouse.ui.screens.HomeScreen
import br.si28.internetmouse.ui.update.AppUpdateViewModel
import br.si28.internetmouse.viewmodel.ControlViewModel
import br.si28.internetmouse.viewmodel.HomeViewModel
import java.net.URLDecoder
import java.net.URLEncoder

class MainActivity : ComponentActivity() {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // If a handler is registered and returns true, the event is consumed and the framework
        // never sees it. With no handler, or a false result, normal dispatch runs.
        HardwareKeyGateway.handler?.let { if (it(event)) return true }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The application object is needed only to reach appUpdateRepository for the update view
        // model's factory.
        val app = application as InternetMouseApp
        setContent {
            MaterialTheme {
                val nav = rememberNavController()
                val homeVm: HomeViewModel = viewModel()
                val controlVm: ControlViewModel = viewModel()
                // AppUpdateViewModel takes the repository as an argument, so it gets its own
                // factory, while the other two view models use the default factory.
                val updateVm: AppUpdateViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        // The cast is unchecked because the factory ignores modelClass and returns
                        // an AppUpdateViewModel whatever type was asked for.
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                            AppUpdateViewModel(app.appUpdateRepository) as T
                    },
                )
                val updateState by updateVm.state.collectAsState()
                // The dialog is placed before the NavHost inside the theme, so it is composed
                // whichever route is showing.
                AppUpdateDialog(
                    state = updateState,
                    onDismiss = updateVm::dismissDialog,
                    onDownload = updateVm::startDownload,
                    onInstall = updateVm::installDownloadedApk,
                )
                NavHost(navController = nav, startDestination = "home") {
                    composable("home") {
                        HomeScreen(
                            vm = homeVm,
                            onSelect = { pc -> nav.navigate("control/" + encodePc(pc)) },
                            onDiagnostics = { nav.navigate("diagnostics") },
                            onUpdateClick = { updateVm.checkForUpdate(silent = false) },
                            onResumed = updateVm::onStartupCheck,
                        )
                    }
                    // If the pc argument is missing, the route draws nothing rather than failing.
                    composable("control/{pc}") { backStack ->
                        val pcJson = backStack.arguments?.getString("pc") ?: return@composable
                        val pc = decodePc(pcJson)
                        ControlScreen(
                            pc = pc,
                            vm = controlVm,
                            onBack = { nav.popBackStack() },
                        )
                    }
                    composable("diagnostics") {
                        // The flow is collected with a default ConnectionDiagnostics() as the
                        // initial value, which is what the screen shows until the first emission.
                        val diag by controlVm.diagnostics.collectAsState(ConnectionDiagnostics())
                        DiagnosticsScreen(
                            rttMs = diag.rttMs,
                            avgRttMs = diag.avgRttMs,
                            webSocketConnected = diag.webSocketConnected,
                            mdnsFound = diag.mdnsFound,
                            localIp = diag.localIp,
                            protocolVersion = diag.protocolVersion,
                            reconnectCount = diag.reconnectCount,
                            transportDetail = diag.transportDetail,
                            onBack = { nav.popBackStack() },
                        )
                    }
                }
            }
        }
    }

    // Packs the device as pipe-separated fields into a URL-safe route argument.
    private fun encodePc(pc: PcDevice): String {
        // Fields are split on '|' when decoded, so their order here defines the positions decodePc
        // reads. A null host or vpsDeviceId becomes an empty field, which decodes back to null.
        val raw = "${pc.deviceId}|${pc.displayName}|${pc.host ?: ""}|${pc.port}|${pc.fingerprint}|${pc.vpsDeviceId ?: ""}|${pc.isOnline}"
        // URL-encoding escapes characters such as '/' in the fields, so a display name cannot be
        // read as extra route segments.
        return URLEncoder.encode(raw, "UTF-8")
    }

    /**
     * Reads the fields back by position and falls back to defaults for missing ones. For example,
     * "abc|Desk" yields host null, port DEFAULT_WS_PORT, fingerprint "", vpsDeviceId null and
     * isOnline false. publicKey is not carried in the route, so it always comes back empty.
     */
    private fun decodePc(encoded: String): PcDevice {
        val raw = URLDecoder.decode(encoded, "UTF-8")
        // For the example above, the split gives ["abc", "Desk"], and every later index falls to
        // its getOrElse default.
        val parts = raw.split("|")
        return PcDevice(
            deviceId = parts.getOrElse(0) { "" },
            displayName = parts.getOrElse(1) { "PC" },
            host = parts.getOrElse(2) { "" }.ifBlank { null },
            port = parts.getOrElse(3) { "" }.toIntOrNull() ?: BuildConfig.DEFAULT_WS_PORT,
            fingerprint = parts.getOrElse(4) { "" },
            publicKey = ByteArray(0),
            vpsDeviceId = parts.getOrElse(5) { "" }.ifBlank { null },
            isOnline = parts.getOrElse(6) { "" }.toBoolean(),
        )
    }
}
