package br.si28.internetmouse.ui.screens

import android.hardware.input.InputManager
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import br.si28.internetmouse.ComposeDriver
import br.si28.internetmouse.InternetMouseApp
import br.si28.internetmouse.MainActivity
import br.si28.internetmouse.awaitMain
import br.si28.internetmouse.discoverOnLan
import br.si28.internetmouse.core.input.KeyOverride
import br.si28.internetmouse.data.KeyboardSettingsStore
import br.si28.internetmouse.data.MouseSettingsStore
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.domain.model.SessionState
import br.si28.internetmouse.pairing.PairingUrlParser
import br.si28.internetmouse.protocol.KeyAction
import br.si28.internetmouse.protocol.KeyEventMessage
import br.si28.internetmouse.protocol.KeyboardLayout
import br.si28.internetmouse.protocol.KeyboardMode
import br.si28.internetmouse.protocol.KeyboardSettingsMessage
import br.si28.internetmouse.protocol.MouseMoveMessage
import br.si28.internetmouse.protocol.MouseWheelMessage
import br.si28.internetmouse.protocol.ProtocolMessage
import br.si28.internetmouse.protocol.ReleaseAllMessage
import br.si28.internetmouse.protocol.SessionStartMessage
import br.si28.internetmouse.ui.capture.PointerCaptureView
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadows.ShadowNsdManager
import standin.pc.PcStandin

/** Control (and Diagnostics after it) as a user reaches it: Home, then a tap on the saved PC. */
@RunWith(RobolectricTestRunner::class)
class ControlScreenTest {
    private val app = RuntimeEnvironment.getApplication() as InternetMouseApp
    private val pc = PcStandin("Escritorio", lanPort = 0).start()
    /**
     * lateinit because only openControl builds the activity; stop() checks isInitialized, so a
     * test that fails before that point still cleans up.
     */
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var ui: ComposeDriver

    @After
    fun stop() {
        // Destroying clears the view models, which disconnects the session.
        if (::activity.isInitialized) activity.pause().stop().destroy()
        // The controller lives on the application, so waiting here keeps the next test from
        // starting while this session is still closing.
        awaitMain { app.sessionController.sessionState.value == SessionState.DISCONNECTED }
        ShadowNsdManager.reset()
        pc.stop()
    }

    /** With [discovered], the PC is saved without an address and LAN discovery gives it one on Home. */
    private fun openControl(discovered: Boolean = false) {
        val link = PairingUrlParser.parse(pc.lanLink)!!
        val saved = PcDevice("pc-1", "PC da sala", link.fingerprint, ByteArray(0), link.host, link.port)
        // With discovered, the saved copy has no host, so the only address Control can use is the
        // one learned from discovery.
        app.pcRepository.save(if (discovered) saved.copy(host = null) else saved)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui = ComposeDriver(activity.get())
        ui.render()
        if (discovered) {
            // The service is announced under a name unlike the saved one, so Home can match it
            // only by fingerprint; "Online" shows that the match was made.
            discoverOnLan(app, "PC-da-sala", link.fingerprint, link.host!!, link.port)
            ui.waitFor("Online")
        }
        ui.click("PC da sala")
        // Connecting, the session handshake and the start of control all run asynchronously, hence
        // the longer wait.
        ui.waitFor("Controlando o PC", 20_000)
    }

    /**
     * The descriptor "bt-$id" is the key KeyboardSettingsStore is later read with ("bt-11"), and
     * only keyboard sources get the alphabetic keyboard type.
     */
    private fun plugIn(id: Int, name: String, sources: Int) =
        Shadow.extract<ShadowInputManager>(app.getSystemService(InputManager::class.java)).addInputDevice(
            InputDevice.Builder().setId(id).setName(name).setDescriptor("bt-$id").setExternal(true).setSources(sources)
                .setKeyboardType(if (sources == InputDevice.SOURCE_KEYBOARD) InputDevice.KEYBOARD_TYPE_ALPHABETIC else 0)
                .build(),
        )

    /**
     * Each poll waits up to ten seconds, and messages of other types are taken off the queue and
     * dropped; if nothing arrives in time, first() throws.
     */
    private inline fun <reified T : ProtocolMessage> next(): T =
        generateSequence { pc.received.poll(10, TimeUnit.SECONDS) }.filterIsInstance<T>().first()

    /**
     * Only ACTION_DOWN is sent, through the activity's dispatchKeyEvent, with deviceId naming the
     * plugged device or 0 for none.
     */
    private fun key(code: Int, deviceId: Int = 0) =
        KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, deviceId, 0).also { activity.get().dispatchKeyEvent(it) }

    /** Lets the capture view's retry take the focus back, as it does after a second on a device. */
    private fun settle() {
        // Advances the main looper by a second so delayed posts run, then renders again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ui.render()
    }

    @Test
    fun tappingThePcStartsControlOverTheLanAndTripleEscLeavesIt() {
        openControl()
        assertTrue(ui.texts().contains("Conexão local"))
        // Seeing the session start on the PC shows that control really began before the Escape
        // presses.
        next<SessionStartMessage>()
        settle()
        // Three Escape downs in a row leave control, and the PC must then receive
        // ReleaseAllMessage.
        repeat(3) { key(KeyEvent.KEYCODE_ESCAPE) }
        next<ReleaseAllMessage>()
        ui.waitFor("Iniciar controle")
        // Leaving by hand turns the automatic start off, so control does not come back by itself.
        settle()
        assertTrue(ui.texts().contains("Conectado"))
        assertFalse(ui.texts().contains("Controlando o PC"))
    }

    @Test
    fun keyboardChoicesReachThePcAndTheWizardCapturesAKeyForThisKeyboard() {
        plugIn(11, "Teclado BT", InputDevice.SOURCE_KEYBOARD)
        openControl()
        listOf("Físico", "EUA", "Compacto ABNT2").forEach(ui::click)
        // Four KeyboardSettingsMessage values are read in arrival order; the first carries the
        // plugged keyboard's label, and all four are compared as mode and layout pairs.
        val pushed = List(4) { next<KeyboardSettingsMessage>() }
        assertEquals("Teclado BT", pushed[0].deviceLabel)
        assertEquals(
            listOf(KeyboardMode.HYBRID to KeyboardLayout.ABNT2, KeyboardMode.PHYSICAL to KeyboardLayout.ABNT2,
                KeyboardMode.PHYSICAL to KeyboardLayout.US, KeyboardMode.HYBRID to KeyboardLayout.ABNT2),
            pushed.map { it.mode to it.layout },
        )

        ui.click("Assistente de teclado")
        ui.click("Não, usar PC")
        // After "Não, usar PC" the wizard asks for the question-mark key first.
        ui.waitFor("Aperte a tecla do ?")
        // The grave key from device 11 is recorded as key 68 producing '?', and the four skips
        // then reach the end of the wizard.
        key(KeyEvent.KEYCODE_GRAVE, deviceId = 11)
        ui.waitFor("key 68 → ?")
        repeat(4) { ui.click("Pular") }
        ui.waitFor("Perfil salvo para este teclado")
        // The override is stored under this keyboard's descriptor, keyed by 68, with '?' as its
        // character.
        assertEquals(KeyOverride(unicode = '?'.code), KeyboardSettingsStore(app).getForDevice("bt-11").overrides[68])

        settle()
        // The same key from the same keyboard now reaches the PC as a key down carrying '?', taken
        // from the saved override.
        key(KeyEvent.KEYCODE_GRAVE, deviceId = 11)
        val typed = next<KeyEventMessage>()
        assertEquals(KeyAction.DOWN to '?'.code, typed.action to typed.unicodeChar)
    }

    @Test
    fun mouseSettingsAreSavedAndApplied() {
        openControl()
        // The slider is set to 3.0, and the stored Settings hold that sensitivity with vertical
        // scroll inverted and the other flag false.
        ui.slide(3f)
        ui.click("Inverter rolagem vertical")
        assertTrue(ui.texts().contains("Sensibilidade do mouse: 3.0x"))
        assertEquals(MouseSettingsStore.Settings(3f, true, false), MouseSettingsStore(app).get())

        val content = activity.get().findViewById<ViewGroup>(android.R.id.content)!!
        // The capture view is a direct child of the content view; single() fails if there is none
        // or more than one.
        val view = (0 until content.childCount).map(content::getChildAt).filterIsInstance<PointerCaptureView>().single()
        // Builds a one-pointer mouse event with only the given axis set to 1.
        fun mouse(action: Int, axis: Int) = MotionEvent.obtain(
            0, 0, action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }),
            arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(axis, 1f) }),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
        )
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_MOVE, MotionEvent.AXIS_RELATIVE_X))
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, MotionEvent.AXIS_VSCROLL))
        // A relative move of 1 times sensitivity 3 arrives as dx 3.
        assertEquals(3.toShort(), next<MouseMoveMessage>().dx)
        // A notch up is -120 on the PC; inverted it arrives as +120.
        assertEquals(120.toShort(), next<MouseWheelMessage>().verticalDelta)
    }

    @Test
    fun aMouseAndAKeyboardShowAsConnectedAfterRefreshing() {
        openControl()
        // Before any device is plugged, both mouse and keyboard show as disconnected.
        assertTrue(ui.texts().containsAll(listOf("Mouse desconectado", "Teclado desconectado")))
        plugIn(12, "Mouse BT", InputDevice.SOURCE_MOUSE)
        plugIn(11, "Teclado BT", InputDevice.SOURCE_KEYBOARD)
        // The labels change only after refreshing, and the device names appear in parentheses.
        ui.click("Atualizar dispositivos")
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("Mouse conectado (Mouse BT)", "Teclado conectado (Teclado BT)")))
    }

    @Test
    fun darkScreenReconnectAndDisconnect() {
        openControl()
        ui.click("Tela escura")
        ui.click("Toque para sair da tela escura")
        // Tapping the dark overlay hides it again.
        assertFalse(ui.texts().contains("Toque para sair da tela escura"))

        // Taking the first session start off the queue here means the one awaited after
        // "Reconectar" can only come from the reconnect.
        next<SessionStartMessage>()
        ui.click("Reconectar")
        // The PC sees a second session start.
        awaitMain { pc.received.any { it is SessionStartMessage } }

        ui.click("Voltar e desconectar")
        ui.waitFor("Meus computadores")
        // Leaving Control through this button must end the shared session.
        awaitMain { app.sessionController.sessionState.value == SessionState.DISCONNECTED }
    }

    @Test
    fun diagnosticsOpenedFromHomeAfterALanSessionShowItsValues() {
        openControl(discovered = true)
        // Waiting for a value in ms lets at least one latency measurement arrive before leaving.
        ui.waitFor(" ms")
        ui.click("Voltar e desconectar")
        ui.click("Diagnóstico")
        val shown = ui.texts()
        // Diagnostics is opened from Home after disconnecting, so it shows the last latency, the
        // LAN discovery, no active connection and the dash for transport.
        assertTrue(shown.toString(), shown.any { Regex("""Latência: \d+ ms""").matches(it) })
        assertTrue(
            shown.toString(),
            shown.containsAll(
                listOf("Conexão ativa: não", "PC encontrado na rede local: sim", "IP local: 127.0.0.1", "Versão do protocolo: 1", "Reconexões: 0", "Transporte: —"),
            ),
        )
    }
}
