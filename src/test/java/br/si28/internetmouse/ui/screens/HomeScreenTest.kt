package br.si28.internetmouse.ui.screens

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import br.si28.internetmouse.ComposeDriver
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.MainActivity
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.pairing.PairingUrlParser
import java.io.File
import java.net.InetAddress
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import standin.pc.PcStandin
import br.si28.internetmouse.startServerStandin
import br.si28.internetmouse.stopServerStandin
import standin.server.StandinServer

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication() as InternetMouseApp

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
            assertTrue(ui.texts().containsAll(listOf("Meus computadores", "Nenhum computador vinculado.")))
            // Only the check on resume reaches the server; an available update opens the dialog.
            ui.waitFor("Versao 1.0.39 (build 40)")
        } finally {
            manifest.delete()
        }
    }

    @Test
    fun lanDiscoveryMarksASavedPcOnlineWithItsAddress() {
        app.pcRepository.save(PcDevice("pc-1", "Escritorio", "fp-1", ByteArray(0)))
        val ui = openHome()
        assertTrue(ui.texts().containsAll(listOf("Escritorio", "Sem endereço na rede local", "Offline")))

        val type = "_internetmouse._tcp."
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = "Escritorio-PC"; serviceType = type }
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = "Escritorio-PC"
            serviceType = type
            host = InetAddress.getByName("127.0.0.1")
            port = 40123
            setAttribute("id", "other-id")
            setAttribute("fp", "fp-1")
        }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        ui.waitFor("Online")
        assertTrue(ui.texts().toString(), "127.0.0.1:40123" in ui.texts())
    }

    @Test
    fun aTypedLinkShowsCodeAndFingerprintAndConfirmingSavesThePc() {
        val pc = PcStandin("Escritorio", lanPort = 0).start()
        try {
            val link = PairingUrlParser.parse(pc.lanLink)!!
            val ui = openHome()
            ui.click("Adicionar computador")
            ui.type("Link de pareamento", "internetmouse://nada")
            ui.click("Confirmar")
            ui.waitFor("Link de pareamento inválido")

            ui.type("Link de pareamento", pc.lanLink)
            assertTrue(ui.texts().containsAll(listOf(link.pairingCode, pc.fingerprint)))
            ui.click("Confirmar")
            ui.waitFor("PC vinculado (somente LAN): Escritorio")
            assertTrue(ui.texts().containsAll(listOf("Escritorio", "127.0.0.1:${link.port}")))
            assertEquals(pc.fingerprint, app.pcRepository.getAll().single().fingerprint)
        } finally {
            pc.stop()
        }
    }

    companion object {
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
            stopServerStandin(server)
            dir.deleteRecursively()
        }
    }
}
