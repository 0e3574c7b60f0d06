package br.si28.internetmouse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import br.si28.internetmouse.R

/**
 * Stateless: every value comes from the arguments, so fresh diagnostics only show when the caller
 * recomposes it. onBack is the only event it raises.
 */
@Composable
fun DiagnosticsScreen(
    rttMs: Int,
    avgRttMs: Int,
    webSocketConnected: Boolean,
    mdnsFound: Boolean,
    localIp: String,
    protocolVersion: Int,
    reconnectCount: Int,
    transportDetail: String,
    onBack: () -> Unit,
) {
    // A negative RTT means no pong has been measured yet, so no number is shown for it.
    fun ms(value: Int) = if (value < 0) "sem medição" else "$value ms"
    fun yesNo(value: Boolean) = if (value) "sim" else "não"

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.diagnostics), style = MaterialTheme.typography.headlineSmall)
        // Current and average latency share the rule that a negative value means nothing has been
        // measured yet.
        Text("${stringResource(R.string.latency)}: ${ms(rttMs)}")
        Text("Latência média: ${ms(avgRttMs)}")
        Text("Conexão ativa: ${yesNo(webSocketConnected)}")
        Text("PC encontrado na rede local: ${yesNo(mdnsFound)}")
        // A blank IP shows as unknown rather than an empty value after the label.
        Text("IP local: ${localIp.ifBlank { "desconhecido" }}")
        Text("Versão do protocolo: $protocolVersion")
        Text("Reconexões: $reconnectCount")
        // A blank transport detail shows a dash, so the row is never left empty.
        Text("Transporte: ${transportDetail.ifBlank { "—" }}")
        OutlinedButton(onClick = onBack) { Text("Voltar") }
    }
}
