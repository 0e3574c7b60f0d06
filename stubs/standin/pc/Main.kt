// Starts the PC stand-in (see PcStandin.kt): args LAN port, optionally the server URL (http...),
// then the PC's name; prints its pairing links.
package standin.pc

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val server = args.getOrNull(1)?.takeIf { it.startsWith("http") }
    val name = args.drop(if (server != null) 2 else 1).joinToString(" ").ifBlank { "PC stand-in" }
    val pc = PcStandin(name, port, server).start()
    println("PC stand-in '$name' id=${pc.deviceId} fp=${pc.fingerprint}")
    println("Link LAN: ${pc.lanLink}")
    pc.serverLink?.let { println("Link servidor: $it (id no servidor ${pc.serverDeviceId})") }
    Thread.currentThread().join()
}
