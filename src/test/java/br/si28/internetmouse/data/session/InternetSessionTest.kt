package br.si28.internetmouse.data.session

import br.si28.internetmouse.ComposeDriver
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.MainActivity
import br.si28.internetmouse.awaitMain
import br.si28.internetmouse.data.network.RelayWebSocketTransport
import br.si28.internetmouse.data.network.ServerConfig
import br.si28.internetmouse.data.network.SwitchableTransport
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.domain.model.SessionState
import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.TransportMode
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.toByteString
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
import org.robolectric.shadows.ShadowLog
import standin.pc.PcStandin
import br.si28.internetmouse.startServerStandin
import br.si28.internetmouse.stopServerStandin
import standin.server.StandinServer

@RunWith(RobolectricTestRunner::class)
class InternetSessionTest {
    private val app = RuntimeEnvironment.getApplication() as InternetMouseApp
    private val controller = app.sessionController
    private val pc = PcStandin("Escritorio", lanPort = 0, serverUrl = server.baseUrl).start()
    private val device = PcDevice(pc.deviceId, "Escritorio", pc.fingerprint, ByteArray(0), vpsDeviceId = pc.serverDeviceId)

    @After
    fun stop() {
        // Waiting for DISCONNECTED before stopping the PC leaves the shared controller idle for
        // the next test.
        controller.disconnect()
        awaitMain { controller.sessionState.value == SessionState.DISCONNECTED }
        pc.stop()
    }

    private fun moveArrives(dx: Int) {
        controller.sendMouseMove(dx, 0)
        // Each poll waits up to 5 s, and non-move messages are skipped. A null poll ends the
        // sequence, and first() then throws.
        val moves = generateSequence { pc.received.poll(5, TimeUnit.SECONDS) }.filterIsInstance<MouseMoveMessage>()
        assertEquals(dx.toShort(), moves.first().dx)
    }

    @Test
    fun controlFromHomeRunsThroughTheServerRelayAndKeepsThePcWithoutAnAddress() {
        app.pcRepository.save(device)
        val ui = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { render() }
        ui.click("Escritorio")
        // The connection starts from clicking the card, so this waits up to 20 s for the control
        // screen.
        ui.waitFor("Controlando o PC", 20_000)
        assertTrue(ui.texts().contains("Conexão pela internet"))
        assertEquals(TransportMode.INTERNET, controller.diagnostics.value.transportMode)
        moveArrives(4)
        ui.click("Voltar e desconectar")
        // After disconnecting, reloading shows that the stored record still has no LAN address.
        ui.click("Recarregar lista")
        assertTrue(ui.texts().toString(), ui.texts().contains("Sem endereço na rede local"))
    }

    @Test
    fun aPcAwayFromTheServerIsReportedOffline() {
        pc.goOffline()
        // A PC gone from the server makes connect fail with a message for the user, and the state
        // ends DISCONNECTED.
        val result = runBlocking { controller.connect(device, TransportMode.INTERNET) }
        assertTrue(result.isFailure)
        assertEquals("PC offline na VPS — confirme 'VPS online' no Windows", controller.lastError.value)
        assertEquals(SessionState.DISCONNECTED, controller.sessionState.value)
    }

    @Test
    fun webRtcTakesOverAndTheRelayReturnsWhenTheChannelCloses() {
        runBlocking { controller.connect(device, TransportMode.INTERNET).getOrThrow() }
        controller.startControl()
        // startControl lets the P2P path start; this waits until diagnostics report it.
        awaitMain { controller.diagnostics.value.transportDetail.startsWith("P2P") }
        // The PC's side shows as prflx when its check arrives before its candidate does.
        assertTrue(controller.diagnostics.value.transportDetail.startsWith("P2P host <-> "))
        moveArrives(5)

        pc.closeDataChannels()
        // Closing the PC's data channels must bring the relay back, and the move after it must
        // still arrive.
        awaitMain { controller.diagnostics.value.transportDetail == "relay VPS (WebRTC caiu)" }
        moveArrives(6)
    }

    @Test
    fun aRelayReconnectedBehindTheFacadeKeepsItsNewSocketAndItsIncomingData() {
        // Two upgrades are queued, one for each connect below, and each socket that opens is put
        // in this queue.
        val opened = LinkedBlockingQueue<WebSocket>()
        val relayServer = MockWebServer().apply { start() }
        repeat(2) {
            relayServer.enqueue(
                MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(webSocket) }
                }),
            )
        }
        val target = UUID.randomUUID().toString()
        val relay = RelayWebSocketTransport(ServerConfig(relayServer.url("/").toString(), "", ""), "token", target)
        val facade = SwitchableTransport(relay, app.appScope)
        runBlocking { facade.connect("", 0).getOrThrow() }
        val first = opened.poll(5, TimeUnit.SECONDS)!!
        // Reconnecting through the facade opens a second socket while the first one is still open
        // on the server side.
        runBlocking { facade.disconnect(); facade.connect("", 0).getOrThrow() }
        val second = opened.poll(5, TimeUnit.SECONDS)!!

        // The server answers the first socket's close only now, after the second one opened.
        first.close(1000, null)
        // Waits until the log shows the first socket's late close was handled.
        awaitMain { ShadowLog.getLogsForTag("InternetMouse").any { it.msg.startsWith("Relay WS closed") } }
        // Sending still succeeds, so the late close didn't remove the second socket.
        assertTrue(runBlocking { facade.send(byteArrayOf(7)) }.isSuccess)
        // A frame made of a 1 byte, the target id and a 9 sent on the second socket reaches
        // incoming() as just [9].
        second.send((byteArrayOf(1) + target.toByteArray() + byteArrayOf(9)).toByteString())
        assertEquals(listOf<Byte>(9), runBlocking { withTimeout(5_000) { facade.incoming().first() } }.toList())
        relayServer.shutdown()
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
