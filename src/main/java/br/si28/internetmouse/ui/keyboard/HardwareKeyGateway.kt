package br.si28.internetmouse.ui.keyboard

import android.view.KeyEvent

/**
 * Entrega eventos de teclas físicas ao assistente de definição de teclas.
 */
object HardwareKeyGateway {
  /**
   * Volatile lets a handler set or cleared on one thread be seen by key delivery on another
   * without locking. A null handler means no step is waiting for a key.
   */
  @Volatile
  var handler: ((KeyEvent) -> Boolean)? = null
}
