package br.si28.internetmouse.data.session

import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.domain.model.SessionState
import br.si28.internetmouse.pairing.PairingUrlParser
import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.SessionStartMessage
import br.si28.internetmouse.protocol.TransportMode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.pc.PcStandin

@RunWith(RobolectricTestRunner::class)
class RemoteSessionControllerTest {
    /**
     * The controller belongs to the application object, not to this test, so any session left open
     * here would still be there in later tests.
     */
    private val controller = (RuntimeEnvironment.getApplication() as InternetMouseApp).sessionController

    @Test
    fun controlCannotStartWithoutASession() {
        controller.startControl()
        assertEquals(SessionState.DISCONNECTED, controller.sessionState.value)
    }

    @Test
    fun inputIsDroppedUntilControlAndASecondConnectToTheSamePcIsANoOp() {
        val pc = PcStandin("Sala", lanPort = 0).start()
        try {
            val link = PairingUrlParser.parse(pc.lanLink)!!
            val device = PcDevice(pc.deviceId, "Sala", link.fingerprint, ByteArray(0), link.host, link.port)
            runBlocking { controller.connect(device, TransportMode.LOCAL).getOrThrow() }
            assertEquals(SessionState.CONNECTED, controller.sessionState.value)

            // Sent while only CONNECTED, this move must be dropped, so the first MouseMoveMessage
            // the PC sees is expected to be (7, 0) and not (5, 5).
            controller.sendMouseMove(5, 5)
            controller.startControl()
            controller.sendMouseMove(7, 0)
            // Each poll waits up to five seconds and other message types are skipped; a null poll
            // ends the sequence, so first() throws if no move ever arrives.
            val moves = generateSequence { pc.received.poll(5, TimeUnit.SECONDS) }.filterIsInstance<MouseMoveMessage>()
            assertEquals(listOf<Short>(7, 0), moves.first().let { listOf(it.dx, it.dy) })

            runBlocking { controller.connect(device, TransportMode.AUTO).getOrThrow() }
            // Gives any traffic caused by the second connect time to reach the PC before the
            // checks below.
            Thread.sleep(300)
            assertEquals(SessionState.CONTROLLING, controller.sessionState.value)
            // The polling above removed the first session's messages from the queue, so a
            // SessionStartMessage still in it could only come from the second connect.
            assertTrue(pc.received.none { it is SessionStartMessage })
        } finally {
            controller.disconnect()
            pc.stop()
        }
    }
}
