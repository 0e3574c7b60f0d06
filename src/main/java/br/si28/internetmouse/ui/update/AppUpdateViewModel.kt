/*
 * Runs the app update flow, from check to download to install, and publishes each step as one
 * AppUpdateUiState through a StateFlow. Results from the repository map onto phases. A silent
 * check opens a dialog only when an update is found. startDownload uses the manifest held in
 * state, which only an UpdateAvailable result sets. installDownloadedApk first sends the user to
 * unknown-sources settings when installs aren't permitted.
 */
package br.si28.internetmouse.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.si28.internetmouse.BuildConfig
import br.si28.internetmouse.data.update.AppUpdateCheckResult
import br.si28.internetmouse.data.update.AppUpdateDownloadResult
import br.si28.internetmouse.data.update.AppUpdateRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppUpdateViewModel(
    private val repository: AppUpdateRepository
) : ViewModel() {

    private val _state = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    /**
     * Kept for the ViewModel's lifetime, so onStartupCheck checks at most once per instance.
     */
    private var startupCheckDone = false

    fun onStartupCheck() {
        if (startupCheckDone) return
        startupCheckDone = true
        checkForUpdate(silent = true)
    }

    fun checkForUpdate(silent: Boolean = false) {
        // When checks are disabled, a silent call returns without touching state, while a
        // user-started call shows an Error dialog at once, without launching a coroutine.
        if (!repository.isUpdateCheckEnabled()) {
            if (!silent) {
                _state.value = AppUpdateUiState(
                    phase = AppUpdateUiPhase.Error,
                    message = "Verificacao de atualizacao indisponivel nesta versao.",
                    showDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            // copy keeps the previous manifest and progress but clears the message, and the dialog
            // opens during Checking only for user-started checks.
            _state.value = _state.value.copy(
                phase = AppUpdateUiPhase.Checking,
                message = null,
                showDialog = !silent
            )
            // Every result except a silent Disabled replaces the whole state, dropping any earlier
            // manifest and progress.
            when (val result = repository.checkForUpdate()) {
                AppUpdateCheckResult.Disabled -> {
                    if (!silent) {
                        _state.value = AppUpdateUiState(
                            phase = AppUpdateUiPhase.Error,
                            message = "Verificacao de atualizacao indisponivel nesta versao.",
                            showDialog = true
                        )
                    }
                }
                AppUpdateCheckResult.UpToDate -> {
                    _state.value = AppUpdateUiState(
                        phase = AppUpdateUiPhase.UpToDate,
                        message = "Voce ja esta na versao mais recente (${BuildConfig.VERSION_NAME}).",
                        showDialog = !silent
                    )
                }
                is AppUpdateCheckResult.UpdateAvailable -> {
                    // showDialog is always true here, so even the silent startup check surfaces a
                    // found update.
                    _state.value = AppUpdateUiState(
                        phase = AppUpdateUiPhase.UpdateAvailable,
                        manifest = result.manifest,
                        showDialog = true
                    )
                }
                is AppUpdateCheckResult.Error -> {
                    _state.value = AppUpdateUiState(
                        phase = AppUpdateUiPhase.Error,
                        message = result.message,
                        showDialog = !silent
                    )
                }
            }
        }
    }

    /**
     * Only hides the dialog; phase, manifest and progress stay as they are.
     */
    fun dismissDialog() {
        _state.value = _state.value.copy(showDialog = false)
    }

    fun startDownload() {
        // Returns without changes when no manifest is held, for example after an UpToDate or Error
        // result replaced the state.
        val manifest = _state.value.manifest ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(
                phase = AppUpdateUiPhase.Downloading,
                downloadProgress = 0f,
                message = null
            )
            // The progress callback writes each reported value into state, and Success then pins
            // progress to 1f whatever the last report was.
            when (val result = repository.downloadApk(manifest) { progress ->
                _state.value = _state.value.copy(downloadProgress = progress)
            }) {
                is AppUpdateDownloadResult.Success -> {
                    _state.value = _state.value.copy(
                        phase = AppUpdateUiPhase.ReadyToInstall,
                        downloadProgress = 1f,
                        message = "Download concluido. Toque em Instalar para abrir o instalador do sistema."
                    )
                }
                is AppUpdateDownloadResult.Error -> {
                    // copy keeps the manifest, so startDownload can be called again after a failed
                    // download.
                    _state.value = _state.value.copy(
                        phase = AppUpdateUiPhase.Error,
                        message = result.message
                    )
                }
            }
        }
    }

    fun installDownloadedApk() {
        // Without install permission, this opens system settings and keeps phase ReadyToInstall.
        // The next Install tap rechecks the permission before touching the file.
        if (!repository.canRequestPackageInstalls()) {
            repository.openUnknownSourcesSettings()
            _state.value = _state.value.copy(
                phase = AppUpdateUiPhase.ReadyToInstall,
                message = "Permita a instalacao de apps desconhecidos para este app e toque em Instalar novamente."
            )
            return
        }
        val apk = repository.getDownloadedApkFile()
        // A missing file moves the flow to Error but leaves the manifest in state, so a new
        // download can start.
        if (!apk.exists()) {
            _state.value = _state.value.copy(
                phase = AppUpdateUiPhase.Error,
                message = "Arquivo de atualizacao nao encontrado. Baixe novamente."
            )
            return
        }
        repository.installApk(apk)
    }
}
