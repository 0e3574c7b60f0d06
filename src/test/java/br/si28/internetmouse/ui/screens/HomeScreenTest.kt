package br.si28.internetmouse.ui.screens

import br.si28.internetmouse.ComposeDriver
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.MainActivity
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.pairing.PairingUrlParser
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNsdManager
import standin.pc.PcStandin
import br.si28.internetmouse.discoverOnLan
import br.si28.internetmouse.startServerStandin
import br.si28.internetmouse.stopServerStandin
import standin.server.StandinServer

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication() as InternetMouseApp

    /**
     * Builds and sets up a new activity, then renders once before any text is read.
     */
    private fun openHome() = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        .apply { render() }

    @After
    fun resetNsd() = ShadowNsdManager.reset()

    @Test
    fun startShowsHomeAndTheSilentUpdateCheckOffersTheServersVersion() {
        val manifest = File(dir, "version.json")
        manifest.writeText("""{"versionCode":40,"versionName":"1.0.39","apkUrl":"${server.baseUrl}/internetmouse/app/app-40.apk","sha256":""}""")
        try {
            val ui = openHome()
            // With no PC saved, Home shows its title and the empty-list message.
            assertTrue(ui.texts().containsAll(listOf("Meus computadores", "Nenhum computador vinculado.")))
            // Only the check on resume reaches the server; an available update opens the dialog.
            ui.waitFor("Versao 1.0.39 (build 40)")
        } finally {
            manifest.delete()
        }
    }

    @Test
    fun lanDiscoveryMarksASavedPcOnlineWithItsAddress() {
        // Saved without a host, so Home starts by showing no LAN address and Offline.
        app.pcRepository.save(PcDevice("pc-1", "Escritorio", "fp-1", ByteArray(0)))
        val ui = openHome()
        assertTrue(ui.texts().containsAll(listOf("Escritorio", "Sem endereço na rede local", "Offline")))

        // The service's own id matches no saved PC, so the fingerprint finds it.
        discoverOnLan(app, "Escritorio-PC", "fp-1", "127.0.0.1", 40123)
        ui.waitFor("Online")
        // After discovery the card shows the discovered address as host:port.
        assertTrue(ui.texts().toString(), "127.0.0.1:40123" in ui.texts())
    }

    @Test
    fun aTypedLinkShowsCodeAndFingerprintAndConfirmingSavesThePc() {
        val pc = PcStandin("Escritorio", lanPort = 0).start()
        try {
            val link = PairingUrlParser.parse(pc.lanLink)!!
            val ui = openHome()
            ui.click("Adicionar computador")
            // A link with a host the parser refuses gives the invalid-link error after confirming.
            ui.type("Link de pareamento", "internetmouse://nada")
            ui.click("Confirmar")
            ui.waitFor("Link de pareamento inválido")

            ui.type("Link de pareamento", pc.lanLink)
            assertTrue(ui.texts().containsAll(listOf(link.pairingCode, pc.fingerprint)))
            ui.click("Confirmar")
            ui.waitFor("PC vinculado (somente LAN): Escritorio")
            assertTrue(ui.texts().containsAll(listOf("Escritorio", "127.0.0.1:${link.port}")))
            // single() also requires that exactly one PC was saved.
            assertEquals(pc.fingerprint, app.pcRepository.getAll().single().fingerprint)
        } finally {
            pc.stop()
        }
    }

    companion object {
        /**
         * Shared by every test in the class; the server started below serves the files written
         * into it.
         */
        private val dir: File = Files.createTempDirectory("home-updates").toFile()
        private lateinit var server: StandinServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = startServerStandin(dir)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            // The server stops before its directory is deleted.
            stopServerStandin(server)
            dir.deleteRecursively()
        }
    }
}
