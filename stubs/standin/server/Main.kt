// Starts the server stand-in (see StandinServer.kt): args port, update folder (version.json and
// the APK) and optionally ICE server URLs separated by commas.
package standin.server

import java.io.File

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val updateDir = args.getOrNull(1)?.let(::File)
    val ice = args.getOrNull(2)?.split(',')?.filter { it.isNotBlank() }.orEmpty()
    val server = StandinServer(updateDir, ice).start(port)
    println("Servidor stand-in em ${server.baseUrl} (atualizações: ${updateDir?.absolutePath ?: "nenhuma"})")
    Thread.currentThread().join()
}
