/*
 * Renders the home list of linked PCs from the view model's flows, plus an inline form that turns
 * a pasted pairing link into a pairing request. The pcs, pairingBusy and pairingMessage flows
 * decide what is drawn. Two remembered locals, adding and link, hold the form state. Navigation,
 * diagnostics and update checks go back to the caller through callbacks, while pairing, error
 * display, dismissing the message and reloading go to the view model. While busy is true, the Add
 * and Confirm buttons are both disabled, so this screen can't start a second pairing until the
 * first has ended.
 */
package br.si28.internetmouse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import br.si28.internetmouse.R
import br.si28.internetmouse.domain.model.PcDevice
import br.si28.internetmouse.pairing.PairingUrlParser
import br.si28.internetmouse.viewmodel.HomeViewModel

@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onSelect: (PcDevice) -> Unit,
    onDiagnostics: () -> Unit,
    onUpdateClick: () -> Unit,
    onResumed: () -> Unit,
) {
    // Each collectAsState recomposes the screen when its flow emits, so list, progress and message
    // follow the view model with no manual refresh.
    val pcs by vm.pcs.collectAsState()
    val busy by vm.pairingBusy.collectAsState()
    val message by vm.pairingMessage.collectAsState()
    // These use remember, not rememberSaveable, so the open form and its text last only as long as
    // this composition does.
    var adding by remember { mutableStateOf(false) }
    var link by remember { mutableStateOf("") }

    // Runs on every resume, not only the first composition, so returning to the app repeats it.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onResumed() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.home_title), style = MaterialTheme.typography.headlineSmall)

        // The forEach below draws nothing for an empty list, so this note is the only entry shown
        // then.
        if (pcs.isEmpty()) {
            Text("Nenhum computador vinculado.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        pcs.forEach { pc ->
            Card(onClick = { onSelect(pc) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // Each card passes its own PcDevice to onSelect, so the caller decides what
                    // selecting a PC does.
                    Text(pc.displayName, style = MaterialTheme.typography.titleMedium)
                    // A PC paired only through the server may have no LAN address yet.
                    Text(
                        pc.host?.let { "$it:${pc.port}" } ?: "Sem endereço na rede local",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // isOnline is shown as stored in the device; this screen never checks it
                    // itself.
                    Text(if (pc.isOnline) "Online" else "Offline", style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // When the form is open, it replaces the Add button; Cancel and a successful Confirm both
        // switch back.
        if (adding) {
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                label = { Text("Link de pareamento") },
                placeholder = { Text("internetmouse://...") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Parsed as it is typed, so code and fingerprint can be checked against the PC before
            // confirming.
            val payload = remember(link) { PairingUrlParser.parse(link) }
            // A null payload, for example while the field is empty or only partly typed, hides the
            // code and fingerprint rows entirely.
            payload?.let {
                Text(stringResource(R.string.pairing_code_hint), style = MaterialTheme.typography.labelSmall)
                // A payload can have no pairing code, and then a dash is shown in its place.
                Text(it.pairingCode ?: "—", style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.pairing_fingerprint_hint), style = MaterialTheme.typography.labelSmall)
                Text(it.fingerprint, style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        // A rejected link keeps the form open so the text can be corrected.
                        if (payload == null) {
                            // The error goes through the view model, so it appears in the message
                            // row below like any other pairing message.
                            vm.showPairingError("Link de pareamento inválido")
                        } else {
                            // The form closes and the text is cleared at once, before pairing
                            // ends; progress and the outcome come back through busy and message.
                            vm.pairFromQr(payload)
                            adding = false
                            link = ""
                        }
                    },
                    enabled = !busy,
                ) { Text(stringResource(R.string.confirm)) }
                // Clearing link here means the form opens empty next time.
                TextButton(onClick = { adding = false; link = "" }) { Text(stringResource(R.string.cancel)) }
            }
        } else {
            // Disabled while busy, so the form can't be reopened while a pairing is in progress.
            Button(onClick = { adding = true }, enabled = !busy) { Text(stringResource(R.string.add_computer)) }
        }

        // Shown only while pairingBusy is true; the bar has no progress value and keeps moving
        // until busy turns false.
        if (busy) {
            Text("Pareando…")
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The message stays until clearPairingMessage is called; weight(1f) gives the text the
        // remaining width so the dismiss button stays on the row.
        message?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, modifier = Modifier.weight(1f))
                TextButton(onClick = vm::clearPairingMessage) { Text("Dispensar aviso") }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both actions are left to the caller; this screen only forwards the clicks.
            OutlinedButton(onClick = onDiagnostics) { Text(stringResource(R.string.diagnostics)) }
            OutlinedButton(onClick = onUpdateClick) { Text("Verificar atualização") }
        }
        // Reloading drops discovery data until the next discovery update, so it is left to the user.
        TextButton(onClick = vm::refresh) { Text("Recarregar lista") }
    }
}
