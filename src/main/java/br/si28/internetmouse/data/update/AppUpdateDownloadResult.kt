/*
 * Outcome of an update download: the APK file on success, or a message on error.
 */
package br.si28.internetmouse.data.update

import java.io.File

sealed class AppUpdateDownloadResult {

    data class Success(
        val apkFile: File
    ) : AppUpdateDownloadResult()

    data class Error(
        val message: String
    ) : AppUpdateDownloadResult()
}
