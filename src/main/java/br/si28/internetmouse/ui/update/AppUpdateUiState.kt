/*
 * Immutable update UI snapshot; the defaults describe an idle, hidden-dialog state with zero
 * progress.
 */
package br.si28.internetmouse.ui.update

import br.si28.internetmouse.data.update.AppVersionManifest

data class AppUpdateUiState(
    val phase: AppUpdateUiPhase = AppUpdateUiPhase.Idle,
    val manifest: AppVersionManifest? = null,
    val downloadProgress: Float = 0f,
    val message: String? = null,
    val showDialog: Boolean = false
)
