/*
 * Forwards pointer-capture events to the control view model. Mouse moves, button changes, wheel
 * steps and key events pass straight through with their arguments unchanged. Escape exit hands the
 * view model and the shared auto-control state to exitControl. Capture gained and lost are
 * deliberately no-ops.
 */
package br.si28.internetmouse.ui.screens

import android.view.KeyEvent

import androidx.compose.runtime.MutableState

import br.si28.internetmouse.protocol.ButtonAction
import br.si28.internetmouse.protocol.KeyAction
import br.si28.internetmouse.protocol.MouseButton
import br.si28.internetmouse.ui.capture.PointerCaptureView
import br.si28.internetmouse.viewmodel.ControlViewModel

internal class ControlScreenCallbacks(
    private val viewModel: ControlViewModel,
    private val autoControlEnabledState: MutableState<Boolean>
) : PointerCaptureView.Callbacks {
    override fun onMouseMove(dx: Int, dy: Int) {
        viewModel.sendMouseMove(dx, dy)
    }

    /**
     * buttonsState is forwarded as given, alongside the single button and action that changed.
     */
    override fun onMouseButton(button: MouseButton, action: ButtonAction, buttonsState: Byte) {
        viewModel.sendMouseButton(button, action, buttonsState)
    }

    override fun onMouseWheel(vertical: Short, horizontal: Short) {
        viewModel.sendMouseWheel(vertical, horizontal)
    }

    override fun onKeyEvent(action: KeyAction, event: KeyEvent) {
        viewModel.sendKeyEvent(action, event)
    }

    override fun onEscapeExit() {
        exitControl(viewModel, autoControlEnabledState)
    }

    override fun onCaptureGained() = Unit
    override fun onCaptureLost() = Unit
}
