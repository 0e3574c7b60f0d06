package br.si28.internetmouse.viewmodel

import android.view.KeyEvent
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.awaitMain
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.domain.model.SessionState
import br.si28.internetmouse.pairing.PairingUrlParser
import br.si28.internetmouse.protocol.ButtonAction
import br.si28.internetmouse.protocol.KeyAction
import br.si28.internetmouse.protocol.KeyEventMessage
import br.si28.internetmouse.protocol.MouseButton
import br.si28.internetmouse.protocol.MouseButtonMessage
import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.MouseWheelMessage
import br.si28.internetmouse.protocol.ProtocolMessage
import br.si28.internetmouse.protocol.ReleaseAllMessage
import br.si28.internetmouse.protocol.TransportMode
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standin.pc.PcStandin

@RunWith(RobolectricTestRunner::class)
class LanControlTest {
    private val app = RuntimeEnvironment.getApplication() as InternetMouseApp
    private val pc = PcStandin("Escritorio", lanPort = 0).start()
    private val vm = ControlViewModel(app)

    @After
    fun stop() {
        vm.disconnect()
        awaitMain { vm.sessionState.value == SessionState.DISCONNECTED }
        pc.stop()
    }

    @Test
    fun inputArrivesDecryptedAtThePcOverTheLan() {
        val link = PairingUrlParser.parse(pc.lanLink)!!
        val saved = PcDevice("manual-1", "PC", link.fingerprint, ByteArray(0), link.host, link.port)
        app.pcRepository.save(saved)
        // LOCAL limits the session to the LAN address taken from the link.
        vm.setTransportMode(TransportMode.LOCAL)
        vm.connect(saved)
        awaitMain { vm.sessionState.value == SessionState.CONNECTED }
        // The name comes from the PC's SESSION_ACCEPT.
        assertEquals("Escritorio", app.pcRepository.getAll().single().displayName)

        // Input sent before startControl is dropped, so control starts before any input is sent.
        vm.startControl()
        vm.sendMouseMove(3, -2)
        vm.sendMouseButton(MouseButton.LEFT, ButtonAction.DOWN, 1)
        vm.sendMouseWheel(1, 0)
        vm.sendKeyEvent(KeyAction.DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        vm.releaseAll()
        val got = mutableListOf<ProtocolMessage>()
        // Collects until ReleaseAllMessage arrives or a five-second poll returns nothing; the
        // break leaves the list without that message, which the next assertion reports.
        while (got.lastOrNull() !is ReleaseAllMessage) got += pc.received.poll(5, TimeUnit.SECONDS) ?: break

        assertTrue(got.lastOrNull() is ReleaseAllMessage)
        // single() here and below requires that each input arrived exactly once.
        val move = got.filterIsInstance<MouseMoveMessage>().single()
        assertEquals(listOf<Short>(3, -2), listOf(move.dx, move.dy))
        val click = got.filterIsInstance<MouseButtonMessage>().single()
        assertEquals(MouseButton.LEFT to ButtonAction.DOWN, click.button to click.action)
        assertEquals(1.toShort(), got.filterIsInstance<MouseWheelMessage>().single().verticalDelta)
        // KEYCODE_A pressed with no meta state arrives with 'a' as its character.
        assertEquals('a'.code, got.filterIsInstance<KeyEventMessage>().single().unicodeChar)
        // What is typed stays out of the log unless the tag is set to DEBUG.
        assertTrue(ShadowLog.getLogsForTag("InternetMouse").none { it.msg.startsWith("keyCalib") })

        vm.sendPing()
        // rttMs stays negative until a pong is answered, so waiting for zero or more shows that
        // the ping round trip finished.
        awaitMain { vm.diagnostics.value.rttMs >= 0 }
    }
}
