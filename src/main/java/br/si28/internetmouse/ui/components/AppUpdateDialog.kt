/*
 * Renders a modal dialog for an in-app update flow, driven entirely by an AppUpdateUiState passed
 * in by the caller. The state's phase picks the title, the body content and which buttons appear,
 * while the three callbacks hand the user's choices back to whoever owns that state. Nothing is
 * stored here, so each recomposition with a new state redraws the dialog for the current phase.
 */
package br.si28.internetmouse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.si28.internetmouse.ui.update.AppUpdateUiPhase
import br.si28.internetmouse.ui.update.AppUpdateUiState

@Composable
fun AppUpdateDialog(
    state: AppUpdateUiState,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
) {
    // Returns before composing anything when showDialog is false, so the caller hides the dialog
    // by flipping that flag rather than through this function.
    if (!state.showDialog) return

    val title =
        when (state.phase) {
            AppUpdateUiPhase.UpdateAvailable -> "Nova versao disponivel"
            AppUpdateUiPhase.UpToDate -> "App atualizado"
            AppUpdateUiPhase.Checking -> "Verificando atualizacao"
            AppUpdateUiPhase.Downloading -> "Baixando atualizacao"
            AppUpdateUiPhase.ReadyToInstall -> "Pronto para instalar"
            // Error and Idle share a generic title; any detail for them comes from state.message
            // in the body.
            AppUpdateUiPhase.Error, AppUpdateUiPhase.Idle -> "Atualizacao"
        }

    AlertDialog(
        onDismissRequest = {
            // The dialog cannot be dismissed while a download is running.
            if (state.phase != AppUpdateUiPhase.Downloading) {
                onDismiss()
            }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                when (state.phase) {
                    AppUpdateUiPhase.UpdateAvailable -> {
                        // If manifest is null while in UpdateAvailable, the body stays empty but
                        // the download button is still offered.
                        val m = state.manifest
                        if (m != null) {
                            Text("Versao ${m.versionName} (build ${m.versionCode})")
                            // Notes that are null, empty or whitespace only are skipped, so no
                            // padded blank line appears under the version.
                            m.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                                Text(
                                    text = notes,
                                    modifier = Modifier.padding(top = 8.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                    AppUpdateUiPhase.Downloading -> {
                        // downloadProgress is read as a 0 to 1 fraction; for example 0.456 times
                        // 100 is 45.6, which toInt truncates to 45%.
                        Text("Baixando… ${(state.downloadProgress * 100).toInt()}%")
                        LinearProgressIndicator(
                            progress = { state.downloadProgress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                        )
                    }
                    AppUpdateUiPhase.ReadyToInstall -> {
                        Text(state.message ?: "Download concluido.")
                    }
                    AppUpdateUiPhase.Checking -> {
                        Text("Aguarde…")
                    }
                    else -> {
                        // Reached for Error, UpToDate and Idle; a null message leaves the body
                        // empty.
                        state.message?.let { Text(it) }
                    }
                }
            }
        },
        confirmButton = {
            when (state.phase) {
                AppUpdateUiPhase.UpdateAvailable ->
                    TextButton(onClick = onDownload) { Text("Baixar e instalar") }
                AppUpdateUiPhase.ReadyToInstall ->
                    TextButton(onClick = onInstall) { Text("Instalar agora") }
                // UpToDate and Error get a single button that calls onDismiss; Checking,
                // Downloading and Idle get no confirm button, so only an outside dismiss request
                // can close them, and that request is ignored while downloading.
                AppUpdateUiPhase.UpToDate, AppUpdateUiPhase.Error ->
                    TextButton(onClick = onDismiss) { Text("OK") }
                else -> {}
            }
        },
        dismissButton = {
            if (state.phase == AppUpdateUiPhase.UpdateAvailable ||
                state.phase == AppUpdateUiPhase.ReadyToInstall
            ) {
                // This secondary button exists only in the two phases where the user may postpone,
                // with its label chosen per phase.
                TextButton(onClick = onDismiss, enabled = state.phase != AppUpdateUiPhase.Downloading) {
                    Text(if (state.phase == AppUpdateUiPhase.UpdateAvailable) "Depois" else "Fechar")
                }
            }
        },
    )
}
