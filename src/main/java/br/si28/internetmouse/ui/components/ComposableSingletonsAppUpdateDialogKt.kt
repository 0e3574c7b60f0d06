package br.si28.internetmouse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Rótulos dos botões do diálogo de atualização. */
internal object ComposableSingletonsAppUpdateDialogKt {
  /**
   * Each lambda is built once and held in this object, so every recomposition passes the same
   * instance as button content.
   */
  val installLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Instalar", modifier = Modifier)
  }
  val updateLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Atualizar", modifier = Modifier)
  }
  val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = "OK", modifier = Modifier)
  }
}
