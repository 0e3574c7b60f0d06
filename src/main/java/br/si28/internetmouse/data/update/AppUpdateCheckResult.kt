/*
 * Represents each possible outcome of an app update check as a closed set that a when can match
 * exhaustively.
 */
package br.si28.internetmouse.data.update

sealed class AppUpdateCheckResult {

    data object UpToDate : AppUpdateCheckResult()

    data class UpdateAvailable(
        val manifest: AppVersionManifest
    ) : AppUpdateCheckResult()

    data object Disabled : AppUpdateCheckResult()

    data class Error(
        val message: String
    ) : AppUpdateCheckResult()
}
