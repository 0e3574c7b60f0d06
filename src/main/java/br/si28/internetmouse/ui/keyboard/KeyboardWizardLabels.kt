/*
 * Keeps the wizard's button contents as fixed composable RowScope lambdas, each drawing one
 * Portuguese word or short phrase.
 */
package br.si28.internetmouse.ui.keyboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Rótulos dos botões do assistente de teclado. */
internal object KeyboardWizardLabels {
  val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Fechar")
  }
  val cancelAskLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }
  /**
   * Draws the same text as cancelAskLabel but is a separate value, so either label can be changed
   * without touching the other.
   */
  val cancelKeyLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }
  val noLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Não")
  }
  val yesCedillaLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Sim, tem ç")
  }
}
