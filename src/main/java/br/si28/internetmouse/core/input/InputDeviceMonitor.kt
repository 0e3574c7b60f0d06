/*
 * Publishes a StateFlow saying which physical mouse and keyboard are connected. All non-virtual
 * input devices are rescanned on every add, remove or change callback from InputManager. Each scan
 * snapshots the devices, classifies mice first and then uses their names to keep mouse-like
 * devices out of the keyboard result. The listener is registered on construction and stays
 * registered until dispose is called. An event's device id can also be mapped to the same
 * descriptor form the snapshots use.
 */
package br.si28.internetmouse.core.input

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import br.si28.internetmouse.domain.model.InputDeviceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InputDeviceMonitor(context: Context) : InputManager.InputDeviceListener {

    private val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    /**
     * This initializer runs before the init block, so the first scan happens before the listener
     * is registered.
     */
    private val _state = MutableStateFlow(scanDevices())
    val state: StateFlow<InputDeviceState> = _state.asStateFlow()

    init {
        // With a null handler, callbacks are delivered on the looper of the thread that constructs
        // the monitor.
        inputManager.registerInputDeviceListener(this, null)
    }

    override fun onInputDeviceAdded(deviceId: Int) = refresh()
    override fun onInputDeviceRemoved(deviceId: Int) = refresh()
    override fun onInputDeviceChanged(deviceId: Int) = refresh()

    fun refresh() {
        _state.value = scanDevices()
    }

    private fun scanDevices(): InputDeviceState {
        /** Snapshot de um dispositivo de entrada. */
        data class Snapshot(
            val name: String,
            val descriptor: String?,
            val sources: Int,
            val isExternal: Boolean,
            val keyboardType: Int,
        )

        val devices = InputDevice.getDeviceIds().asList()
            .mapNotNull { InputDevice.getDevice(it) }
            .filter { !it.isVirtual }
            .map { device ->
                Snapshot(
                    name = device.name,
                    descriptor = device.descriptor?.takeIf { it.isNotBlank() } ?: "name:${device.name}",
                    sources = device.sources,
                    isExternal = device.isExternal,
                    keyboardType = device.keyboardType,
                )
            }

        val mice = devices.filter { InputDeviceClassifier.isMouse(it.sources, it.isExternal) }
        val mouseNames = mice.map { it.name }.toSet()

        var keyboardName: String? = null
        var keyboardDescriptor: String? = null
        var keyboardConnected = false

        // If several devices qualify, the last one in getDeviceIds order supplies the name and
        // descriptor.
        devices.forEach { snapshot ->
            if (InputDeviceClassifier.countsAsKeyboard(
                    snapshot.sources, snapshot.isExternal, snapshot.keyboardType,
                    snapshot.name, mouseNames,
                )
            ) {
                keyboardConnected = true
                keyboardName = snapshot.name
                keyboardDescriptor = snapshot.descriptor
            }
        }

        return InputDeviceState(
            mouseConnected = mice.isNotEmpty(),
            keyboardConnected = keyboardConnected,
            mouseName = mice.lastOrNull()?.name,
            keyboardName = keyboardName,
            keyboardDescriptor = keyboardDescriptor,
        )
    }

    /** Descriptor estável do [deviceId] do evento (ou null se não capturável). */
    fun descriptorForDeviceId(deviceId: Int): String? {
        val d = InputDevice.getDevice(deviceId) ?: return null
        // Virtual devices give null, matching scanDevices, which leaves them out of the state.
        if (d.isVirtual) return null
        return d.descriptor?.takeIf { it.isNotBlank() } ?: "name:${d.name}"
    }

    /** Nome legível do dispositivo de origem. */
    fun nameForDeviceId(deviceId: Int): String? = InputDevice.getDevice(deviceId)?.name

    /**
     * Without this call, InputManager keeps the listener registered and goes on calling refresh.
     */
    fun dispose() {
        inputManager.unregisterInputDeviceListener(this)
    }
}
