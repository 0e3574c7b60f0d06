/*
 * Connects the control screen to the shared remote session: it forwards mouse and keyboard input,
 * keeps mouse and keyboard settings in StateFlows backed by the two settings stores, and runs a
 * calibration wizard that records per-key overrides. Keyboard settings start from the global store
 * entry and are swapped for a per-device profile whenever input arrives from a keyboard whose
 * descriptor differs from lastResolvedDescriptor. While the wizard is active, key events are
 * captured into a draft map and none reach the session; finishWizard commits the draft and saves
 * it as the current device's profile. Mode and layout reach the session through
 * pushKeyboardSettings, which skips a resend when neither has changed unless forced.
 */
package br.si28.internetmouse.viewmodel

import android.app.Application
import android.util.Log
import android.view.KeyEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.core.input.InputDeviceMonitor
import br.si28.internetmouse.core.input.KeyOverride
import br.si28.internetmouse.core.input.KeyRemapper
import br.si28.internetmouse.core.input.KeymapPreset
import br.si28.internetmouse.data.KeyboardSettingsStore
import br.si28.internetmouse.data.MouseSettingsStore
import br.si28.internetmouse.data.session.RemoteSessionController
import br.si28.internetmouse.domain.model.ConnectionDiagnostics
import br.si28.internetmouse.domain.model.InputDeviceState
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.domain.model.SessionState
import br.si28.internetmouse.protocol.ButtonAction
import br.si28.internetmouse.protocol.KeyAction
import br.si28.internetmouse.protocol.KeyboardLayout
import br.si28.internetmouse.protocol.KeyboardMode
import br.si28.internetmouse.protocol.MouseButton
import br.si28.internetmouse.protocol.TransportMode
import br.si28.internetmouse.ui.keyboard.KeyboardWizardStep
import br.si28.internetmouse.ui.keyboard.KeyboardWizardUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ControlViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws if the Application is not InternetMouseApp; the session object comes from
     * the application, not from this ViewModel.
     */
    private val session = (application as InternetMouseApp).sessionController
    private val inputMonitor = InputDeviceMonitor(application)
    private val mouseStore = MouseSettingsStore(application)
    private val keyboardStore = KeyboardSettingsStore(application)

    /**
     * These flows are re-exposed as they are, so their values come straight from the session and
     * the input monitor.
     */
    val sessionState = session.sessionState
    val diagnostics = session.diagnostics
    val activePc = session.activePc
    val lastError = session.lastError
    val inputDevices = inputMonitor.state

    private val _darkScreen = MutableStateFlow(false)
    val darkScreen: StateFlow<Boolean> = _darkScreen.asStateFlow()

    private val _transportMode = MutableStateFlow(TransportMode.AUTO)
    val transportMode: StateFlow<TransportMode> = _transportMode.asStateFlow()

    /**
     * Mouse settings are read from the store once, at construction; after that each setter writes
     * the store first and then the flow.
     */
    private val initialMouse: MouseSettingsStore.Settings = mouseStore.get()
    private val _mouseSensitivity = MutableStateFlow(initialMouse.sensitivity)
    val mouseSensitivity: StateFlow<Float> = _mouseSensitivity.asStateFlow()
    private val _invertScrollVertical = MutableStateFlow(initialMouse.invertScrollVertical)
    val invertScrollVertical: StateFlow<Boolean> = _invertScrollVertical.asStateFlow()
    private val _invertScrollHorizontal = MutableStateFlow(initialMouse.invertScrollHorizontal)
    val invertScrollHorizontal: StateFlow<Boolean> = _invertScrollHorizontal.asStateFlow()

    /**
     * Keyboard state starts from the global settings; a device profile replaces it on the first
     * key from a known device or when reloadKeyboardFromActiveDevice runs.
     */
    private val initialKeyboard = keyboardStore.getGlobal()
    private val _keyboardMode = MutableStateFlow(initialKeyboard.mode)
    val keyboardMode: StateFlow<KeyboardMode> = _keyboardMode.asStateFlow()
    private val _keyboardLayout = MutableStateFlow(initialKeyboard.layout)
    val keyboardLayout: StateFlow<KeyboardLayout> = _keyboardLayout.asStateFlow()
    private val _keymapPreset = MutableStateFlow(initialKeyboard.keymapPreset)
    val keymapPreset: StateFlow<KeymapPreset> = _keymapPreset.asStateFlow()
    private val _keyboardHasCedilla = MutableStateFlow(initialKeyboard.hasCedilla)
    /**
     * Nullable: advanceWizard treats null as false when it picks the calibration steps.
     */
    val keyboardHasCedilla: StateFlow<Boolean?> = _keyboardHasCedilla.asStateFlow()
    private val _keyOverrides = MutableStateFlow(initialKeyboard.overrides)
    val keyOverrides: StateFlow<Map<Int, KeyOverride>> = _keyOverrides.asStateFlow()
    private val _keyboardProfileSaved = MutableStateFlow(false)
    val keyboardProfileSaved: StateFlow<Boolean> = _keyboardProfileSaved.asStateFlow()
    private val _keyboardWizard = MutableStateFlow(KeyboardWizardUiState())
    val keyboardWizard: StateFlow<KeyboardWizardUiState> = _keyboardWizard.asStateFlow()

    /**
     * Descriptor whose profile is currently applied; sendKeyEvent reloads settings only when an
     * event's device resolves to a different descriptor.
     */
    private var lastResolvedDescriptor: String? = null
    /**
     * Mode and layout most recently sent to the session, both null until the first push, so the
     * first call always sends.
     */
    private var lastPushedMode: KeyboardMode? = null
    private var lastPushedLayout: KeyboardLayout? = null
    /**
     * Working copy edited during calibration; live remapping keeps using _keyOverrides until
     * finishWizard copies this map over it.
     */
    private var wizardDraftOverrides: MutableMap<Int, KeyOverride> = mutableMapOf()
    private var keyCalibLogsLeft = 48

    /**
     * Only the snapped value is stored and published, so the store and the flow always agree.
     */
    fun setMouseSensitivity(value: Float) {
        val snapped = MouseSettingsStore.snapSensitivity(value)
        mouseStore.setSensitivity(snapped)
        _mouseSensitivity.value = snapped
    }

    fun setInvertScrollVertical(value: Boolean) {
        mouseStore.setInvertScrollVertical(value)
        _invertScrollVertical.value = value
    }

    fun setInvertScrollHorizontal(value: Boolean) {
        mouseStore.setInvertScrollHorizontal(value)
        _invertScrollHorizontal.value = value
    }

    /**
     * The flow is set before persisting because persistKeyboardGlobal reads the flows, not the
     * arguments.
     */
    fun setKeyboardMode(mode: KeyboardMode) {
        _keyboardMode.value = mode
        persistKeyboardGlobal()
        pushKeyboardSettings()
    }

    fun setKeyboardLayout(layout: KeyboardLayout) {
        _keyboardLayout.value = layout
        persistKeyboardGlobal()
        pushKeyboardSettings()
    }

    /**
     * Both named presets force HYBRID mode and ABNT2 layout and differ only in the cedilla flag.
     * The push is forced because a preset change can leave mode and layout unchanged, which would
     * otherwise suppress the send. The cedilla flag is not part of the global save.
     */
    fun setKeymapPreset(preset: KeymapPreset) {
        _keymapPreset.value = preset
        when (preset) {
            KeymapPreset.ABNT2_COMPACT_75 -> {
                _keyboardMode.value = KeyboardMode.HYBRID
                _keyboardLayout.value = KeyboardLayout.ABNT2
                _keyboardHasCedilla.value = true
            }
            KeymapPreset.US_ANSI -> {
                _keyboardMode.value = KeyboardMode.HYBRID
                _keyboardLayout.value = KeyboardLayout.ABNT2
                _keyboardHasCedilla.value = false
            }
            KeymapPreset.STANDARD -> { /* keep manual mode/layout */ }
        }
        persistKeyboardGlobal()
        pushKeyboardSettings(force = true)
    }

    /**
     * The draft starts from the current overrides, so calibration adds to existing mappings rather
     * than starting empty.
     */
    fun startKeyboardWizard() {
        wizardDraftOverrides = _keyOverrides.value.toMutableMap()
        _keyboardWizard.value = KeyboardWizardUiState(
            active = true,
            step = KeyboardWizardStep.ASK_CEDILLA,
            hasCedilla = _keyboardHasCedilla.value,
        )
    }

    fun cancelKeyboardWizard() {
        wizardDraftOverrides.clear()
        _keyboardWizard.value = KeyboardWizardUiState()
    }

    /**
     * Ignored unless the wizard is active and waiting at ASK_CEDILLA. The answer is applied,
     * persisted and force-pushed before the first calibration step, so the session has
     * HYBRID/ABNT2 while keys are captured.
     */
    fun answerWizardHasCedilla(hasCedilla: Boolean) {
        val w = _keyboardWizard.value
        if (!w.active || w.step != KeyboardWizardStep.ASK_CEDILLA) return
        _keyboardHasCedilla.value = hasCedilla
        _keymapPreset.value = KeymapPreset.fromHasCedilla(hasCedilla)
        _keyboardMode.value = KeyboardMode.HYBRID
        _keyboardLayout.value = KeyboardLayout.ABNT2
        persistKeyboardGlobal()
        pushKeyboardSettings(force = true)
        _keyboardWizard.value = w.copy(
            step = KeyboardWizardStep.firstCalibrationStep(hasCedilla),
            hasCedilla = hasCedilla,
            lastCapturedLabel = null,
        )
    }

    /**
     * DONE closes the wizard, ASK_CEDILLA must be answered rather than skipped, and any other step
     * moves on without recording an override for that step.
     */
    fun skipWizardStep() {
        val w = _keyboardWizard.value
        if (!w.active) return
        if (w.step == KeyboardWizardStep.DONE) {
            closeKeyboardWizard()
            return
        }
        if (w.step == KeyboardWizardStep.ASK_CEDILLA) return
        advanceWizard(w)
    }

    /**
     * Closing discards the draft exactly as cancelling does; finishWizard commits its results
     * before it calls this.
     */
    fun closeKeyboardWizard() = cancelKeyboardWizard()

    /**
     * Does nothing when no keyboard descriptor is known. Setting lastResolvedDescriptor stops the
     * next key from that device from reloading the profile just saved. The push is unforced, so it
     * sends only if mode or layout changed.
     */
    fun saveKeyboardForCurrentDevice() {
        val devices = inputDevices.value
        val descriptor = devices.keyboardDescriptor ?: return
        keyboardStore.saveForDevice(
            descriptor = descriptor,
            label = devices.keyboardName.orEmpty(),
            mode = _keyboardMode.value,
            layout = _keyboardLayout.value,
            keymapPreset = _keymapPreset.value,
            hasCedilla = _keyboardHasCedilla.value,
            overrides = _keyOverrides.value,
        )
        _keyboardProfileSaved.value = true
        lastResolvedDescriptor = descriptor
        pushKeyboardSettings()
    }

    /**
     * Only mode, layout and preset are saved globally; the cedilla flag and overrides live only in
     * device profiles.
     */
    private fun persistKeyboardGlobal() {
        keyboardStore.setGlobal(_keyboardMode.value, _keyboardLayout.value, _keymapPreset.value)
    }

    /**
     * The transport mode is read when the coroutine starts, and viewModelScope cancels the connect
     * when the ViewModel is cleared.
     */
    fun connect(pc: PcDevice) {
        viewModelScope.launch { session.connect(pc, _transportMode.value) }
    }

    fun disconnect() = session.disconnect()
    /**
     * Reloads the active keyboard's profile and forces a push, so the session receives settings
     * even when they match the last ones sent.
     */
    fun startControl() {
        session.startControl()
        reloadKeyboardFromActiveDevice()
        pushKeyboardSettings(force = true)
    }

    fun stopControl() = session.stopControl()
    fun sendMouseMove(dx: Int, dy: Int) = session.sendMouseMove(dx, dy)
    fun sendMouseButton(button: MouseButton, action: ButtonAction, state: Byte) =
        session.sendMouseButton(button, action, state)
    /**
     * Negating a Short yields an Int, hence toShort; for example, v = 3 with vertical inversion
     * sends -3.
     */
    fun sendMouseWheel(v: Short, h: Short) {
        val vv = if (_invertScrollVertical.value) (-v).toShort() else v
        val hh = if (_invertScrollHorizontal.value) (-h).toShort() else h
        session.sendMouseWheel(vv, hh)
    }

    /**
     * During calibration every event is swallowed. Only the first DOWN of a press is captured, so
     * holding a key cannot fill several steps, and UP events and repeats are dropped.
     */
    fun sendKeyEvent(action: KeyAction, event: KeyEvent) {
        if (_keyboardWizard.value.active) {
            if (action == KeyAction.DOWN && event.repeatCount == 0) {
                val w = _keyboardWizard.value
                Log.i(
                    "InternetMouse",
                    "wizardKey step=${w.step} key=${event.keyCode} scan=${event.scanCode} " +
                        "u=${event.unicodeChar} meta=${event.metaState}",
                )
                captureWizardKey(event)
            }
            return
        }
        // When the descriptor is null or unchanged, the current settings stay. The push after a
        // reload is not forced, so it sends only if the new profile's mode or layout differs.
        val descriptor = inputMonitor.descriptorForDeviceId(event.deviceId)
        if (descriptor != null && descriptor != lastResolvedDescriptor) {
            lastResolvedDescriptor = descriptor
            applyKeyboardSettings(keyboardStore.getForDevice(descriptor))
            _keyboardProfileSaved.value = keyboardStore.hasProfile(descriptor)
            pushKeyboardSettings(inputMonitor.nameForDeviceId(event.deviceId).orEmpty())
        }

        // The remapper replaces key code, scan code, unicode char and meta state; repeatCount and
        // deviceId below still come from the original event.
        val remapped = KeyRemapper.remap(
            preset = _keymapPreset.value,
            keyCode = event.keyCode,
            scanCode = event.scanCode,
            unicodeChar = event.unicodeChar,
            metaState = event.metaState,
            overrides = _keyOverrides.value,
        )
        // Calibration logging stops after 48 key presses so it cannot flood the log. It shows what
        // is typed, so it stays off unless the tag is set to DEBUG on the device.
        if (keyCalibLogsLeft > 0 && action == KeyAction.DOWN && event.repeatCount == 0 &&
            Log.isLoggable("InternetMouse", Log.DEBUG)
        ) {
            keyCalibLogsLeft--
            Log.d(
                "InternetMouse",
                "keyCalib preset=${_keymapPreset.value} " +
                    "in=${event.keyCode}/${event.scanCode}/u=${event.unicodeChar} " +
                    "out=${remapped.keyCode}/${remapped.scanCode}/u=${remapped.unicodeChar} " +
                    "meta=${event.metaState} overrides=${_keyOverrides.value.size}",
            )
        }
        session.sendKeyEvent(
            action = action,
            keyCode = remapped.keyCode,
            scanCode = remapped.scanCode,
            unicodeChar = remapped.unicodeChar,
            metaState = remapped.metaState,
            repeatCount = event.repeatCount,
            deviceId = event.deviceId,
        )
    }

    /**
     * Steps without a target character capture nothing. Modifier, Escape, Back and unknown keys
     * are skipped, so Shift can be held for a shifted target. For example, key 55 with Shift on a
     * step whose target is '?' gives the label "Shift+key 55 → ?".
     */
    private fun captureWizardKey(event: KeyEvent) {
        val w = _keyboardWizard.value
        val target = w.step.targetUnicode ?: return
        if (isWizardIgnoredKey(event.keyCode)) return
        val shift = (event.metaState and KeyEvent.META_SHIFT_ON) != 0
        val capturedDesc = buildString {
            if (shift) append("Shift+")
            append("key ${event.keyCode}")
            append(" → ")
            append(target.toChar())
        }
        // An existing draft override for the same key is handed to withCaptured rather than
        // replaced with a fresh one.
        val ov = wizardDraftOverrides[event.keyCode]
            ?: KeyOverride()
        wizardDraftOverrides[event.keyCode] = ov.withCaptured(target, shift)
        _keyboardWizard.value = w.copy(lastCapturedLabel = capturedDesc)
        // The label must be in the state passed on, because advanceWizard writes that state back.
        advanceWizard(w.copy(lastCapturedLabel = capturedDesc))
    }

    /**
     * Reaching DONE calls finishWizard directly, so this path never publishes a DONE step;
     * skipWizardStep handles DONE only when it is already the current step.
     */
    private fun advanceWizard(state: KeyboardWizardUiState) {
        val hasCedilla = state.hasCedilla ?: false
        val next = KeyboardWizardStep.nextAfter(state.step, hasCedilla)
        if (next == KeyboardWizardStep.DONE) {
            finishWizard(hasCedilla)
            return
        }
        _keyboardWizard.value = state.copy(step = next)
    }

    /**
     * The draft is copied before cancelKeyboardWizard clears it, so that call must stay last.
     * Without a keyboard descriptor the save does nothing, and the new overrides exist only in the
     * flows until the next reload.
     */
    private fun finishWizard(hasCedilla: Boolean) {
        _keyOverrides.value = wizardDraftOverrides.toMap()
        _keyboardHasCedilla.value = hasCedilla
        _keymapPreset.value = KeymapPreset.fromHasCedilla(hasCedilla)
        _keyboardMode.value = KeyboardMode.HYBRID
        _keyboardLayout.value = KeyboardLayout.ABNT2
        persistKeyboardGlobal()
        saveKeyboardForCurrentDevice()
        cancelKeyboardWizard()
    }

    /**
     * These keys never count as answers to a calibration step.
     */
    private fun isWizardIgnoredKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_SHIFT_LEFT,
        KeyEvent.KEYCODE_SHIFT_RIGHT,
        KeyEvent.KEYCODE_CTRL_LEFT,
        KeyEvent.KEYCODE_CTRL_RIGHT,
        KeyEvent.KEYCODE_ALT_LEFT,
        KeyEvent.KEYCODE_ALT_RIGHT,
        KeyEvent.KEYCODE_META_LEFT,
        KeyEvent.KEYCODE_META_RIGHT,
        KeyEvent.KEYCODE_CAPS_LOCK,
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_UNKNOWN,
            -> true
        else -> false
    }

    fun releaseAll() = session.releaseAllInputs()
    fun toggleDarkScreen() { _darkScreen.update { !it } }
    fun setTransportMode(mode: TransportMode) { _transportMode.value = mode }
    fun sendPing() = session.sendPing()

    /**
     * The reload reads inputDevices.value after refresh, so it picks up whatever the monitor
     * published during refresh.
     */
    fun refreshInputDevices() {
        inputMonitor.refresh()
        reloadKeyboardFromActiveDevice()
    }

    /**
     * A null descriptor is passed to getForDevice and hasProfile as it is. Recording it as
     * resolved stops sendKeyEvent from reloading the same device.
     */
    private fun reloadKeyboardFromActiveDevice() {
        val descriptor = inputDevices.value.keyboardDescriptor
        applyKeyboardSettings(keyboardStore.getForDevice(descriptor))
        _keyboardProfileSaved.value = keyboardStore.hasProfile(descriptor)
        lastResolvedDescriptor = descriptor
    }

    /**
     * Replaces all five keyboard flows but neither persists nor pushes; callers decide whether to
     * push.
     */
    private fun applyKeyboardSettings(settings: KeyboardSettingsStore.Settings) {
        _keyboardMode.value = settings.mode
        _keyboardLayout.value = settings.layout
        _keymapPreset.value = settings.keymapPreset
        _keyboardHasCedilla.value = settings.hasCedilla
        _keyOverrides.value = settings.overrides
    }

    /**
     * The dedupe compares only mode and layout, so a new device label alone is not sent unless
     * forced.
     */
    private fun pushKeyboardSettings(labelOverride: String? = null, force: Boolean = false) {
        val mode = _keyboardMode.value
        val layout = _keyboardLayout.value
        if (!force && mode == lastPushedMode && layout == lastPushedLayout) return
        lastPushedMode = mode
        lastPushedLayout = layout
        session.sendKeyboardSettings(
            mode = mode,
            layout = layout,
            deviceLabel = labelOverride ?: inputDevices.value.keyboardName.orEmpty(),
        )
    }

    /**
     * Stops device monitoring and disconnects the shared session when the ViewModel is cleared.
     */
    override fun onCleared() {
        inputMonitor.dispose()
        session.disconnect()
    }
}
