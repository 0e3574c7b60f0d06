/*
 * Phases of the update flow, from idle through checking and download to install or error.
 */
package br.si28.internetmouse.ui.update

enum class AppUpdateUiPhase {
    Idle,
    Checking,
    UpToDate,
    UpdateAvailable,
    Downloading,
    ReadyToInstall,
    Error
}
