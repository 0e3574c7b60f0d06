/*
 * Clears HardwareKeyGateway.handler when the effect leaves the composition, so no stale handler
 * remains.
 */
package br.si28.internetmouse.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.si28.internetmouse.ui.keyboard.HardwareKeyGateway

internal class ControlScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        HardwareKeyGateway.handler = null
    }
}
