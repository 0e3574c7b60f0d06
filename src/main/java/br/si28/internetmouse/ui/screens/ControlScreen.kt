package br.si28.internetmouse.ui.screens

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import br.si28.internetmouse.R
import br.si28.internetmouse.core.input.KeymapPreset
import br.si28.internetmouse.data.MouseSettingsStore
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.domain.model.SessionState
import br.si28.internetmouse.protocol.KeyAction
import br.si28.internetmouse.protocol.KeyboardLayout
import br.si28.internetmouse.protocol.KeyboardMode
import br.si28.internetmouse.protocol.TransportMode
import br.si28.internetmouse.ui.capture.PointerCaptureView
import br.si28.internetmouse.ui.keyboard.HardwareKeyGateway
import br.si28.internetmouse.ui.keyboard.KeyboardWizardCard
import br.si28.internetmouse.viewmodel.ControlViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun ControlScreen(
    pc: PcDevice,
    vm: ControlViewModel,
    onBack: () -> Unit,
) {
    val state by vm.sessionState.collectAsState()
    val diag by vm.diagnostics.collectAsState()
    val lastError by vm.lastError.collectAsState()
    val devices by vm.inputDevices.collectAsState()
    val darkScreen by vm.darkScreen.collectAsState()
    val transportMode by vm.transportMode.collectAsState()
    val sensitivity by vm.mouseSensitivity.collectAsState()
    val invertVertical by vm.invertScrollVertical.collectAsState()
    val invertHorizontal by vm.invertScrollHorizontal.collectAsState()
    val keyboardMode by vm.keyboardMode.collectAsState()
    val keyboardLayout by vm.keyboardLayout.collectAsState()
    val keymapPreset by vm.keymapPreset.collectAsState()
    val profileSaved by vm.keyboardProfileSaved.collectAsState()
    val wizard by vm.keyboardWizard.collectAsState()
    // Held here so that leaving control by hand stays in effect while the screen is shown.
    val autoControlEnabledState = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // connect() ignores a repeat for the PC that is already connected, so recomposing is harmless.
    LaunchedEffect(pc.deviceId) { vm.connect(pc) }
    LaunchedEffect(state, autoControlEnabledState.value) {
        if (state == SessionState.CONNECTED && autoControlEnabledState.value) vm.startControl()
    }
    // MainActivity hands keys to this handler before any view, so the wizard sees the keys even
    // while the capture view would otherwise consume them.
    DisposableEffect(wizard.active) {
        HardwareKeyGateway.handler = if (!wizard.active) null else { event ->
            when (event.action) {
                KeyEvent.ACTION_DOWN -> vm.sendKeyEvent(KeyAction.DOWN, event)
                KeyEvent.ACTION_UP -> vm.sendKeyEvent(KeyAction.UP, event)
            }
            true
        }
        ControlScreenDisposable()
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(pc.displayName, style = MaterialTheme.typography.headlineSmall)
            Text(
                when (state) {
                    SessionState.DISCONNECTED -> stringResource(R.string.status_disconnected)
                    SessionState.CONNECTING -> "Conectando…"
                    SessionState.CONNECTED -> stringResource(R.string.status_connected)
                    SessionState.CONTROLLING -> "Controlando o PC"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            // The diagnostics mode is only meaningful once a transport has been opened.
            if (state != SessionState.DISCONNECTED) {
                Text(
                    if (diag.transportMode == TransportMode.INTERNET) stringResource(R.string.connection_internet)
                    else stringResource(R.string.connection_local),
                )
                Text("${stringResource(R.string.latency)}: ${if (diag.rttMs < 0) "—" else "${diag.rttMs} ms"}")
            }
            lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text(
                if (devices.mouseConnected) stringResource(R.string.mouse_connected) + (devices.mouseName?.let { " ($it)" } ?: "")
                else stringResource(R.string.mouse_disconnected),
            )
            Text(
                if (devices.keyboardConnected) stringResource(R.string.keyboard_connected) + (devices.keyboardName?.let { " ($it)" } ?: "")
                else stringResource(R.string.keyboard_disconnected),
            )
            OutlinedButton(onClick = vm::refreshInputDevices) { Text("Atualizar dispositivos") }

            if (state == SessionState.CONTROLLING) {
                Text(stringResource(R.string.escape_hint), style = MaterialTheme.typography.labelSmall)
                // Present only while controlling: attaching starts pointer capture and detaching
                // releases it.
                AndroidView(
                    factory = { context -> PointerCaptureView(context, ControlScreenCallbacks(vm, autoControlEnabledState)) },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    update = { view ->
                        view.sensitivity = sensitivity
                        view.wizardUiActive = wizard.active
                    },
                )
                Button(onClick = { exitControl(vm, autoControlEnabledState) }) { Text(stringResource(R.string.stop_control)) }
            } else {
                Button(onClick = vm::startControl, enabled = state == SessionState.CONNECTED) {
                    Text(stringResource(R.string.start_control))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = vm::releaseAll) { Text(stringResource(R.string.release_mouse)) }
                OutlinedButton(onClick = vm::toggleDarkScreen) { Text(stringResource(R.string.dark_screen)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // disconnect() lands later on the session's scope; a connect made before
                            // it would be ignored as a repeat and then torn down.
                            if (state != SessionState.DISCONNECTED) {
                                vm.disconnect()
                                vm.sessionState.first { it == SessionState.DISCONNECTED }
                            }
                            vm.connect(pc)
                        }
                    },
                ) { Text(stringResource(R.string.reconnect)) }
                OutlinedButton(onClick = vm::sendPing) { Text("Enviar ping") }
            }
            // The chosen transport is used by the next connect, i.e. on reconnecting.
            ChoiceRow("Conexão preferida", TransportMode.entries, transportMode, vm::setTransportMode) {
                when (it) {
                    TransportMode.AUTO -> "Automática"
                    TransportMode.LOCAL -> "Só rede local"
                    TransportMode.INTERNET -> "Só internet"
                }
            }

            Text(stringResource(R.string.settings), style = MaterialTheme.typography.titleMedium)
            Text("Sensibilidade do mouse: ${sensitivity}x")
            Slider(
                value = sensitivity,
                onValueChange = vm::setMouseSensitivity,
                valueRange = MouseSettingsStore.MIN_SENSITIVITY..MouseSettingsStore.MAX_SENSITIVITY,
                // Seven inner stops give the nine values the store snaps to.
                steps = 7,
            )
            SwitchRow("Inverter rolagem vertical", invertVertical, vm::setInvertScrollVertical)
            SwitchRow("Inverter rolagem horizontal", invertHorizontal, vm::setInvertScrollHorizontal)

            ChoiceRow("Modo do teclado", KeyboardMode.entries, keyboardMode, vm::setKeyboardMode) {
                when (it) {
                    KeyboardMode.HYBRID -> "Híbrido"
                    KeyboardMode.PHYSICAL -> "Físico"
                    KeyboardMode.TEXT -> "Texto"
                }
            }
            ChoiceRow("Layout do teclado", KeyboardLayout.entries, keyboardLayout, vm::setKeyboardLayout) {
                when (it) {
                    KeyboardLayout.ABNT2 -> "ABNT2"
                    KeyboardLayout.US -> "EUA"
                    KeyboardLayout.US_INTL -> "EUA internacional"
                }
            }
            ChoiceRow("Mapa de teclas", KeymapPreset.entries, keymapPreset, vm::setKeymapPreset) {
                when (it) {
                    KeymapPreset.STANDARD -> "Padrão"
                    KeymapPreset.ABNT2_COMPACT_75 -> "Compacto ABNT2"
                    KeymapPreset.US_ANSI -> "Americano ANSI"
                }
            }
            if (wizard.active) {
                KeyboardWizardCard(
                    state = wizard,
                    onHasCedilla = vm::answerWizardHasCedilla,
                    onSkip = vm::skipWizardStep,
                    onCancel = vm::cancelKeyboardWizard,
                )
            } else {
                OutlinedButton(onClick = vm::startKeyboardWizard) { Text("Assistente de teclado") }
            }
            // Profiles are keyed by the keyboard's descriptor, so saving needs a known keyboard.
            OutlinedButton(onClick = vm::saveKeyboardForCurrentDevice, enabled = devices.keyboardDescriptor != null) {
                Text("Salvar teclado deste aparelho")
            }
            if (profileSaved) Text("Perfil salvo para este teclado", style = MaterialTheme.typography.labelSmall)

            OutlinedButton(onClick = { vm.disconnect(); onBack() }) { Text("Voltar e desconectar") }
        }

        // Drawn last so it covers the whole screen; a tap anywhere turns it off.
        if (darkScreen) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black).clickable(onClick = vm::toggleDarkScreen),
                contentAlignment = Alignment.Center,
            ) {
                Text("Toque para sair da tela escura", color = Color.DarkGray)
            }
        }
    }
}

@Composable
private fun <T> ChoiceRow(title: String, options: List<T>, selected: T, onSelect: (T) -> Unit, label: (T) -> String) {
    Text(title, style = MaterialTheme.typography.labelMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so tapping the label works like tapping the switch.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Leaving control by hand also turns the automatic start off; otherwise the CONNECTED state that
 * follows would start control again at once.
 */
internal fun exitControl(vm: ControlViewModel, autoControlEnabledState: MutableState<Boolean>) {
    autoControlEnabledState.value = false
    vm.stopControl()
}
