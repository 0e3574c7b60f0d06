/*
 * Renders one step of a keyboard setup wizard as a Compose card, driven entirely by
 * KeyboardWizardUiState. It shows the step's title and hint, the last captured label if present,
 * and buttons that depend on the step. It keeps no state of its own and reports choices only
 * through the three callbacks, so the caller must produce a new state to move the wizard on.
 */
package br.si28.internetmouse.ui.keyboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun KeyboardWizardCard(
    state: KeyboardWizardUiState,
    onHasCedilla: (Boolean) -> Unit,
    onSkip: () -> Unit,
    onCancel: () -> Unit,
    compact: Boolean = false
) {
    // compact only swaps the title and body typography for smaller sizes; spacing and hint styles
    // stay the same.
    val titleStyle = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium
    val bodyStyle = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Configurar este teclado", style = titleStyle)
        Text(state.step.title, style = bodyStyle)
        Text(text = state.step.hint, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // The captured label line appears only when lastCapturedLabel is non-null.
        state.lastCapturedLabel?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        when (state.step) {
            // The cedilla question maps Sim to onHasCedilla(true) and Não to onHasCedilla(false).
            KeyboardWizardStep.ASK_CEDILLA -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onHasCedilla(true) }) { Text("Sim, tem Ç") }
                    OutlinedButton(onClick = { onHasCedilla(false) }) { Text("Não, usar PC") }
                }
                TextButton(onClick = onCancel) { Text("Cancelar") }
            }
            KeyboardWizardStep.DONE -> {
                // Closing the finished wizard reuses onCancel, so the caller handles both cases
                // with one callback.
                Button(onClick = onCancel) { Text("Fechar") }
            }
            else -> {
                // Every step other than ASK_CEDILLA and DONE is treated as a key-capture step.
                Text(
                    "Aperte a tecla no teclado Bluetooth (não vai digitar no PC agora).",
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Pula esta tecla e segue para a próxima.
                    OutlinedButton(onClick = onSkip) { Text(state.step.skipLabel) }
                    TextButton(onClick = onCancel) { Text("Cancelar") }
                }
            }
        }
    }
}
