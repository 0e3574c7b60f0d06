package br.si28.internetmouse.ui.update

import android.content.Intent
import android.provider.Settings
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.awaitMain
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import br.si28.internetmouse.startServerStandin
import br.si28.internetmouse.stopServerStandin
import standin.server.StandinServer

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication() as InternetMouseApp
    /**
     * A new view model over the application's update repository is built for each test.
     */
    private val vm = AppUpdateViewModel(app.appUpdateRepository)

    /** Publishes version 40 with the given checksum and waits until the check offers it. */
    private fun offerUpdate(sha256: String) {
        File(dir, "version.json").writeText(
            """{"versionCode":40,"versionName":"1.0.39","apkUrl":"${server.baseUrl}/internetmouse/app/app-40.apk","sha256":"$sha256"}""",
        )
        vm.checkForUpdate()
        // The check runs asynchronously, so the phase is polled on the main thread until the offer
        // appears.
        awaitMain { vm.state.value.phase == AppUpdateUiPhase.UpdateAvailable }
    }

    @Test
    fun anUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        // The checksum is the APK's SHA-256 as 64 lowercase hex characters, which must match what
        // the repository computes after downloading.
        offerUpdate(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        assertEquals("1.0.39", vm.state.value.manifest?.versionName)
        val progress = CopyOnWriteArrayList<Float>()
        // On the unconfined dispatcher the collector runs as each new state is emitted, recording
        // every progress value until it is cancelled.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { progress += it.downloadProgress } }
        vm.startDownload()
        awaitMain { vm.state.value.phase == AppUpdateUiPhase.ReadyToInstall }
        watch.cancel()
        // A value strictly between 0 and 1 shows that progress was reported during the download,
        // not only at its start or end.
        assertTrue(progress.any { it > 0f && it < 1f })
        assertArrayEquals(apk, app.appUpdateRepository.getDownloadedApkFile().readBytes())

        // Without the unknown-sources permission the settings open first.
        vm.installDownloadedApk()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Once package installs may be requested, the second call goes straight to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.installDownloadedApk()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer is opened with ACTION_VIEW and the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun aDownloadWithAnotherSha256IsDiscarded() {
        // A 64-character hex checksum other than the APK's digest must make the download fail.
        offerUpdate("00".repeat(32))
        vm.startDownload()
        awaitMain { vm.state.value.phase == AppUpdateUiPhase.Error }
        assertEquals("Arquivo baixado invalido (SHA-256 nao confere). Baixe novamente.", vm.state.value.message)
        // The file that failed the check is deleted, not kept for installing.
        assertFalse(app.appUpdateRepository.getDownloadedApkFile().exists())
    }

    companion object {
        private val dir: File = Files.createTempDirectory("updates").toFile()
        // java.util.Random: Kotlin's Random reads android.os.Build, which is unusable before the sandbox starts.
        private val apk = ByteArray(512 * 1024).also { java.util.Random().nextBytes(it) }
        private lateinit var server: StandinServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The APK is written before the server starts, so it can be served from the first
            // request.
            File(dir, "app-40.apk").writeBytes(apk)
            server = startServerStandin(dir)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            stopServerStandin(server)
            dir.deleteRecursively()
        }
    }
}
