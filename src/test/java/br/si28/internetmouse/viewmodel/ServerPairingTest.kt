package br.si28.internetmouse.viewmodel

import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.awaitMain
import br.si28.internetmouse.pairing.PairingUrlParser
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.pc.PcStandin
import br.si28.internetmouse.startServerStandin
import br.si28.internetmouse.stopServerStandin
import standin.server.StandinServer

@RunWith(RobolectricTestRunner::class)
class ServerPairingTest {
    private val app = RuntimeEnvironment.getApplication() as InternetMouseApp
    private val pc = PcStandin("Escritorio", lanPort = 0, serverUrl = server.baseUrl).start()
    private val vm = HomeViewModel(app)

    @After
    fun stopPc() = pc.stop()

    private fun pairFromServerLink(): String? {
        // Clearing first stops a message left by an earlier pairing from ending the wait at once;
        // the second call in aLinkAlreadyClaimedIsRefused depends on this.
        vm.clearPairingMessage()
        vm.pairFromQr(PairingUrlParser.parse(pc.serverLink!!)!!)
        awaitMain { vm.pairingMessage.value != null && !vm.pairingBusy.value }
        return vm.pairingMessage.value
    }

    @Test
    fun theServerLinkSavesThePcWithItsServerId() {
        assertEquals("PC vinculado: Escritorio", pairFromServerLink())
        val saved = app.pcRepository.getAll().single()
        assertEquals(pc.serverDeviceId, saved.vpsDeviceId)
        assertEquals(pc.fingerprint, saved.fingerprint)
        assertEquals(listOf(saved.deviceId), vm.pcs.value.map { it.deviceId })
    }

    @Test
    fun aLinkAlreadyClaimedIsRefused() {
        pairFromServerLink()
        assertEquals("Falha no pareamento: Este QR ja foi usado. Gere um novo no PC.", pairFromServerLink())
    }

    companion object {
        private lateinit var server: StandinServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = startServerStandin()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            stopServerStandin(server)
        }
    }
}
