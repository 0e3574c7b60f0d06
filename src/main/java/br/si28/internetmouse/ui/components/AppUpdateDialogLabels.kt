/*
 * Holds fixed button contents for the update dialog, each a composable RowScope lambda drawing one
 * Portuguese word, matching a Material 3 button's content slot.
 */
package br.si28.internetmouse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Rótulos dos botões do diálogo de atualização. */
internal object AppUpdateDialogLabels {
  val installLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Instalar")
  }
  val updateLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Atualizar")
  }
  val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
  }
}
