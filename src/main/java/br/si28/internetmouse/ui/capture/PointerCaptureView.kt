package br.si28.internetmouse.ui.capture

import android.content.Context
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import br.si28.internetmouse.data.MouseSettingsStore
import br.si28.internetmouse.protocol.ButtonAction
import br.si28.internetmouse.protocol.KeyAction
import br.si28.internetmouse.protocol.MouseButton
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Superfície que captura a entrada do mouse.
 *
 * Usa [View.requestPointerCapture]. Em captura, o sistema entrega os eventos em
 * [onCapturedPointerEvent]; fora dela, os mesmos eventos chegam por
 * [onGenericMotionEvent]/[onTouchEvent]. O movimento é lido de `AXIS_RELATIVE_X|Y`
 * e, quando esses eixos vêm zerados, derivado do `getRawX/Y` absoluto.
 *
 * Os botões chegam pelo campo `actionButton` ([MotionEvent.getActionButton]) e pela
 * diferença de `getButtonState()`; um estado local garante que DOWN/UP só sejam
 * emitidos nas transições.
 *
 * Hotkey de saída: 3 toques rápidos em ESC ou BACK.
 */
class PointerCaptureView(
    context: Context,
    private val callbacks: Callbacks,
) : View(context) {

    interface Callbacks {
        fun onMouseMove(dx: Int, dy: Int)
        fun onMouseButton(button: MouseButton, action: ButtonAction, buttonsState: Byte)
        fun onMouseWheel(vertical: Short, horizontal: Short)
        fun onKeyEvent(action: KeyAction, event: KeyEvent)
        fun onEscapeExit()
        fun onCaptureGained()
        fun onCaptureLost()
    }

    /**
     * Multiplicador aplicado ao deslocamento relativo do mouse, limitado a 1.0–3.0.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    var sensitivity: Float = MouseSettingsStore.DEFAULT_SENSITIVITY
        set(value) {
            // Values outside 1.0–3.0 are clamped, not rejected.
            field = value.coerceIn(MouseSettingsStore.MIN_SENSITIVITY, MouseSettingsStore.MAX_SENSITIVITY)
        }

    private var captureActive = false
    private var captureWanted = false

    /**
     * Re-tenta requestPointerCapture() enquanto a captura for desejada, a view estiver
     * anexada e a captura ainda não tiver sido obtida.
     */
    private val captureRetryRunnable = object : Runnable {
        // The task reschedules itself until capture is obtained. It stops when capture is no
        // longer wanted, the view is detached, or capture is already held.
        override fun run() {
            if (!captureWanted || !isAttachedToWindow) return
            if (!hasPointerCapture()) {
                // While the wizard UI is shown the view does not take focus, but capture is still
                // requested.
                if (!wizardUiActive) requestFocus()
                requestPointerCapture()
                Log.i(TAG, "retry requestPointerCapture() focused=$isFocused wizard=$wizardUiActive")
                postDelayed(this, CAPTURE_RETRY_MS)
            }
        }
    }

    /**
     * true enquanto uma UI de wizard está sobre esta view: a view deixa de pedir foco
     * e, ao ativar, solta o foco que tiver. Idempotente — early-return em mesmo valor.
     */
    var wizardUiActive: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Releasing focus here keeps key events from reaching this view while the wizard is on
            // top.
            if (value && isFocused) clearFocus()
        }

    private var lastEscapeTime = 0L
    private var escapeCount = 0

    // Estado local dos botões (bit = ordinal de MouseButton) — usado para emitir DOWN/UP
    // só nas transições.
    private var buttonState: Byte = 0
    // MotionEvent.getButtonState() do último evento visto (para detectar transições).
    private var lastAndroidButtonMask: Int = 0

    // Resto fracionário do movimento após a sensibilidade.
    private var accX = 0f
    private var accY = 0f
    // Última posição absoluta, usada quando o movimento é derivado do absoluto.
    private var lastAbsX = Float.NaN
    private var lastAbsY = Float.NaN

    // Edge continue: no caminho absoluto, a posição deixa de mudar ao encostar na borda.
    // Guardamos o último (dx, dy) não nulo e, enquanto o ponteiro estiver na borda,
    // sintetizamos o movimento na mesma direção.
    private var lastAbsDx = 0
    private var lastAbsDy = 0
    private var lastNonZeroAbsMs = 0L
    private var lastAbsPathEventMs = 0L
    /** Estado entre movimentos consecutivos dentro da borda. */
    private var edgeContinuing = false

    // Largura da zona de borda: 24dp.
    private val edgeMarginPx = resources.displayMetrics.density * 24f

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        keepScreenOn = true
        isHovered = false
    }

    /**
     * Inicia a captura. O pedido é adiado com post até a view estar anexada à janela.
     */
    fun startCapture() {
        captureWanted = true
        // Posting defers the request until after the current layout and attach work. The check
        // repeats inside because stopCapture may run before the post executes.
        post {
            if (!captureWanted || !isAttachedToWindow) return@post
            if (!wizardUiActive) requestFocus()
            if (!hasPointerCapture()) {
                requestPointerCapture()
                Log.i(TAG, "requestPointerCapture() chamado focused=$isFocused wizard=$wizardUiActive")
                // Se o callback demorar/não vier, re-tenta.
                removeCallbacks(captureRetryRunnable)
                postDelayed(captureRetryRunnable, CAPTURE_RETRY_MS)
            }
        }
    }

    /** Interrompe a captura e limpa o estado de movimento e de botões. */
    fun stopCapture() {
        captureWanted = false
        // The retry is cancelled before releasing so it cannot re-request capture after stop.
        removeCallbacks(captureRetryRunnable)
        if (hasPointerCapture()) releasePointerCapture()
        captureActive = false
        // State is cleared so the next session does not start with stale positions, held buttons,
        // or leftover fractional motion.
        resetAbsState()
        buttonState = 0
        lastAndroidButtonMask = 0
        accX = 0f; accY = 0f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCapture()
    }

    override fun onDetachedFromWindow() {
        // Stop runs before super so callbacks are removed while the view is still attached.
        stopCapture()
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Regaining window focus re-requests capture, since the system can drop it when focus
        // leaves the window.
        if (hasWindowFocus && captureWanted) startCapture()
    }

    // ---- Pointer Capture ----

    override fun onPointerCaptureChange(hasCapture: Boolean) {
        captureActive = hasCapture
        Log.i(TAG, "pointerCapture=$hasCapture")
        if (hasCapture) {
            // Captura ativa: cancela o retry e zera o estado absoluto.
            removeCallbacks(captureRetryRunnable)
            // Relative events follow once capture is held, so an old absolute position would
            // produce a jump on a later fallback.
            resetAbsState()
            callbacks.onCaptureGained()
        } else {
            callbacks.onCaptureLost()
            // Ainda desejada: tenta recapturar.
            if (captureWanted && isAttachedToWindow) {
                removeCallbacks(captureRetryRunnable)
                postDelayed(captureRetryRunnable, CAPTURE_RETRY_MS)
            }
        }
    }

    override fun onCapturedPointerEvent(event: MotionEvent): Boolean {
        // Returning false lets non-mouse captured events go to default handling.
        if (!isMouseLike(event)) return false
        handleMouseEvent(event)
        return true
    }

    // ---- Genéricos (fora da captura) ----

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (!isMouseLike(event)) return super.onGenericMotionEvent(event)
        handleMouseEvent(event)
        return true
    }

    /** Atalho de saída: 3 toques rápidos em ESC ou BACK. As demais teclas são repassadas. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ESC (111) e BACK do Android (4): ambos alimentam o mesmo contador de saída.
        val isExitKey = event.keyCode == KeyEvent.KEYCODE_ESCAPE ||
            event.keyCode == KeyEvent.KEYCODE_BACK
        if (isExitKey) {
            // Auto-repeat and UP events of the exit keys are ignored for counting, so holding the
            // key does not trigger exit.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                val now = System.currentTimeMillis()
                // The window is measured from the previous tap, not the first, so each tap within
                // 1200 ms of the last one keeps the count going.
                if (now - lastEscapeTime > ESCAPE_WINDOW_MS) escapeCount = 0
                lastEscapeTime = now
                escapeCount++
                Log.i(TAG, "hotkey saída $escapeCount/3 (key=${event.keyCode})")
                if (escapeCount >= 3) {
                    escapeCount = 0
                    // Capture is released before notifying so the callback runs with the pointer
                    // already free.
                    stopCapture()
                    callbacks.onEscapeExit()
                }
            }
            // Teclas de saída são sempre consumidas.
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
            val action = if (event.action == KeyEvent.ACTION_DOWN) KeyAction.DOWN else KeyAction.UP
            logSparingly("key ${event.keyCode} $action scan=${event.scanCode}")
            callbacks.onKeyEvent(action, event)
        }
        // Every key event is consumed, even ones that are not forwarded (e.g. ACTION_MULTIPLE).
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Toque real na tela (SOURCE_TOUCHSCREEN) não é tratado.
        if (!isMouseLike(event) && (event.source and InputDevice.SOURCE_TOUCHSCREEN) ==
            InputDevice.SOURCE_TOUCHSCREEN
        ) {
            return false
        }
        if (isMouseLike(event)) {
            handleMouseEvent(event)
            return true
        }
        return super.onTouchEvent(event)
    }

    // ---- Despacho principal ----

    private fun handleMouseEvent(event: MotionEvent) {
        when (event.actionMasked) {
            // DOWN/UP carry no actionButton, so buttons are inferred from the change in
            // getButtonState().
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            -> handleButtonStateDiff(event)

            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_HOVER_MOVE,
            -> handleMove(event)

            MotionEvent.ACTION_SCROLL -> {
                // One wheel notch (1.0) becomes 120. Vertical is negated so that the Android "up
                // is positive" sign is inverted. Values beyond the Short range wrap on toShort().
                val v = (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * -120).toInt().toShort()
                val h = (event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 120).toInt().toShort()
                if (v != 0.toShort() || h != 0.toShort()) {
                    logSparingly("wheel v=$v h=$h")
                    callbacks.onMouseWheel(v, h)
                }
            }

            MotionEvent.ACTION_BUTTON_PRESS -> handleExplicitButton(event, ButtonAction.DOWN)

            MotionEvent.ACTION_BUTTON_RELEASE -> handleExplicitButton(event, ButtonAction.UP)
        }
    }

    // ---- Movimento (relativo; derivado do absoluto quando o relativo vem zerado) ----

    private fun handleMove(event: MotionEvent) {
        var deltaX = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X).toInt()
        var deltaY = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y).toInt()
        var isAbsoluteFallback = false

        // Relative axes are truncated with toInt(), so sub-pixel relative motion (|v| < 1) also
        // lands here and falls back to the absolute path.
        if (deltaX == 0 && deltaY == 0) {
            // Sem relativo: deriva o delta da posição absoluta.
            val rawX = event.rawX
            val rawY = event.rawY
            // The first absolute event after a reset only records the position. With NaN there is
            // no previous point, so it yields no movement.
            if (!lastAbsX.isNaN()) {
                deltaX = (rawX - lastAbsX).toInt()
                deltaY = (rawY - lastAbsY).toInt()
            }
            lastAbsX = rawX
            lastAbsY = rawY
            isAbsoluteFallback = true

            // Edge continue: na borda a posição absoluta não muda, então sintetizamos
            // o movimento a partir do último (dx, dy).
            val now = System.currentTimeMillis()
            // A gap longer than EDGE_STALE_MS since the previous absolute event ends any running
            // edge continuation, so a pause at the border does not resume drifting.
            if (lastAbsPathEventMs > 0L && now - lastAbsPathEventMs > EDGE_STALE_MS) {
                edgeContinuing = false
            }
            // At the border the absolute position stops changing, so a zero delta there is treated
            // as a push against the edge. It only synthesizes movement if a real non-zero delta
            // was seen recently or the previous event was already continuing.
            if (deltaX == 0 && deltaY == 0 && isInEdgeZone(event)) {
                val withinWindow = now - lastNonZeroAbsMs <= EDGE_STALE_MS
                if ((lastAbsDx != 0 || lastAbsDy != 0) && (edgeContinuing || withinWindow)) {
                    val (edx, edy) = synthesizeEdgeDelta(lastAbsDx, lastAbsDy)
                    deltaX = edx; deltaY = edy
                    edgeContinuing = true
                    logSparingly("edge-continue dx=$deltaX dy=$deltaY")
                }
            } else if (deltaX == 0 && deltaY == 0) {
                edgeContinuing = false
            } else {
                // Only real (non-synthesized) deltas are stored, so the synthesized speed always
                // derives from the user's last actual motion.
                lastAbsDx = deltaX; lastAbsDy = deltaY
                lastNonZeroAbsMs = now
                // Entering the edge zone with real motion arms continuation even if the next
                // zero-delta event arrives after the stale window.
                edgeContinuing = isInEdgeZone(event)
            }
            lastAbsPathEventMs = now
        } else {
            // Movimento relativo direto — limpa o estado absoluto e de borda.
            resetAbsState()
        }

        if (deltaX == 0 && deltaY == 0) return

        val (sdx, sdy) = applySensitivity(deltaX, deltaY)
        if (sdx != 0 || sdy != 0) {
            logSparingly("move dx=$sdx dy=$sdy raw=($deltaX,$deltaY) capture=$captureActive abs=$isAbsoluteFallback sens=$sensitivity")
            callbacks.onMouseMove(sdx, sdy)
        }
    }

    /**
     * True se (event.x, event.y) está na zona de borda da superfície de captura.
     * Usado para decidir quando sintetizar movimento de continuação (edge continue).
     */
    private fun isInEdgeZone(event: MotionEvent): Boolean {
        val margin = edgeMarginPx
        val x = event.x
        val y = event.y
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size is zero, so nothing counts as being at the edge.
        if (w <= 0f || h <= 0f) return false
        return x <= margin || x >= w - margin ||
            y <= margin || y >= h - margin
    }

    /**
     * Sintetiza delta para edge continue: escala o último (dx,dy) para uma magnitude
     * entre EDGE_SPEED_MIN e EDGE_SPEED_MAX, mantendo a direção.
     */
    private fun synthesizeEdgeDelta(lastDx: Int, lastDy: Int): Pair<Int, Int> {
        // Magnitude is floored at 1 so the division below never divides by zero. For example, last
        // (1,0) gives mag 1, target 4 and (4,0), while last (60,80) gives mag 100, target 40,
        // scale 0.4 and (24,32).
        val mag = hypot(lastDx.toDouble(), lastDy.toDouble()).toFloat().coerceAtLeast(1f)
        val target = mag.coerceIn(EDGE_SPEED_MIN, EDGE_SPEED_MAX)
        val scale = target / mag
        var edx = (lastDx * scale).roundToInt()
        var edy = (lastDy * scale).roundToInt()
        // Se o arredondamento zerou o vetor, garante 1px no eixo dominante.
        if (edx == 0 && edy == 0) {
            if (abs(lastDx) >= abs(lastDy)) edx = if (lastDx < 0) -1 else 1
            else edy = if (lastDy < 0) -1 else 1
        }
        return edx to edy
    }

    /**
     * Aplica [sensitivity] ao deslocamento relativo e acumula a parte fracionária para o
     * movimento não se perder (ex.: a 1.5x, dx=1 repetido vira dx=1 e dx=2 alternados, não
     * sempre 1). No 1.0 é identidade, zero acúmulo.
     */
    private fun applySensitivity(dx: Int, dy: Int): Pair<Int, Int> {
        // Truncation toward zero keeps the signed remainder in accX/accY. At 1.5x, dx=1 gives 1.5,
        // emitting 1 and keeping 0.5. The next dx=1 gives 2.0, emitting 2 and keeping 0.
        accX += dx * sensitivity
        accY += dy * sensitivity
        val sx = accX.toInt()
        val sy = accY.toInt()
        accX -= sx
        accY -= sy
        return sx to sy
    }

    private fun resetAbsState() {
        lastAbsX = Float.NaN
        lastAbsY = Float.NaN
        lastAbsDx = 0
        lastAbsDy = 0
        lastNonZeroAbsMs = 0L
        lastAbsPathEventMs = 0L
        edgeContinuing = false
    }

    // ---- Botões ----

    /** Botão explícito (BUTTON_PRESS/RELEASE com actionButton). */
    private fun handleExplicitButton(event: MotionEvent, action: ButtonAction) {
        val button = buttonFromActionButton(event.actionButton) ?: return
        // This keeps the mask in sync so a later DOWN/UP state diff does not re-detect the same
        // transition.
        lastAndroidButtonMask = event.buttonState
        emitButton(button, action)
    }

    /**
     * Diferença de estado bruto do MotionEvent — emite DOWN/UP só quando o bit
     * mudou em relação à mask conhecida localmente.
     */
    private fun handleButtonStateDiff(event: MotionEvent) {
        val mask = event.buttonState
        // XOR leaves only the bits that changed since the last event seen. The local buttonState
        // check below still blocks a DOWN/UP that handleExplicitButton already emitted.
        val changed = lastAndroidButtonMask xor mask
        lastAndroidButtonMask = mask
        if (changed == 0) return
        for ((androidBit, button) in ANDROID_BUTTON_BITS) {
            if (changed and androidBit != 0) {
                val nowDown = mask and androidBit != 0
                val wasDown = buttonState.toInt() and (1 shl button.ordinal) != 0
                if (nowDown && !wasDown) emitButton(button, ButtonAction.DOWN)
                else if (!nowDown && wasDown) emitButton(button, ButtonAction.UP)
            }
        }
    }

    /** Dispara o evento só se o estado local ainda não está como queremos (evita disparo duplo). */
    private fun emitButton(button: MouseButton, action: ButtonAction) {
        // One bit per MouseButton ordinal, stored in a Byte, so this only holds while the ordinals
        // stay below 8.
        val bit = 1 shl button.ordinal
        val wasDown = buttonState.toInt() and bit != 0
        when (action) {
            ButtonAction.DOWN -> {
                // A repeated DOWN or UP for the same state is dropped, so callbacks see strict
                // alternation per button.
                if (wasDown) return
                buttonState = (buttonState.toInt() or bit).toByte()
            }
            ButtonAction.UP -> {
                if (!wasDown) return
                buttonState = (buttonState.toInt() and bit.inv()).toByte()
            }
        }
        logSparingly("button $button $action")
        callbacks.onMouseButton(button, action, buttonState)
    }

    private fun buttonFromActionButton(actionButton: Int): MouseButton? = when (actionButton) {
        MotionEvent.BUTTON_PRIMARY -> MouseButton.LEFT
        MotionEvent.BUTTON_SECONDARY -> MouseButton.RIGHT
        MotionEvent.BUTTON_TERTIARY -> MouseButton.MIDDLE
        MotionEvent.BUTTON_BACK -> MouseButton.X1
        MotionEvent.BUTTON_FORWARD -> MouseButton.X2
        else -> null
    }

    private fun isMouseLike(event: MotionEvent): Boolean =
        (event.source and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
            (event.source and InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE ||
            (event.source and InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL

    private var eventsLogged = 0
    private fun logSparingly(msg: String) {
        // Only the first 40 messages are logged for the lifetime of the view, and the count is
        // never reset.
        if (eventsLogged < 40) {
            eventsLogged++
            Log.i(TAG, msg)
        }
    }

    companion object {
        private const val TAG = "InternetMouse"
        private const val ESCAPE_WINDOW_MS = 1200L
        /** Intervalo entre re-tentativas de requestPointerCapture(). */
        private const val CAPTURE_RETRY_MS = 800L
        /**
         * Edge continue:
         *  - speed MIN: empuxo mínimo na borda (nunca zero)
         *  - speed MAX: teto contra salto
         *  - STALE: janela entre eventos absolutos além da qual o movimento é considerado parado
         */
        private const val EDGE_STALE_MS = 100L
        private const val EDGE_SPEED_MIN = 4f
        private const val EDGE_SPEED_MAX = 40f

        /** Bits de MotionEvent.getButtonState() e o botão correspondente. */
        private val ANDROID_BUTTON_BITS = listOf(
            MotionEvent.BUTTON_PRIMARY to MouseButton.LEFT,
            MotionEvent.BUTTON_SECONDARY to MouseButton.RIGHT,
            MotionEvent.BUTTON_TERTIARY to MouseButton.MIDDLE,
            MotionEvent.BUTTON_BACK to MouseButton.X1,
            MotionEvent.BUTTON_FORWARD to MouseButton.X2,
        )
    }
}
