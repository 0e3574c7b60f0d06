package br.si28.internetmouse

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import standin.server.StandinServer
import java.io.File
import java.net.InetAddress

/**
 * Runs the main looper, where view-model coroutines resume, until the condition holds; fails after
 * the timeout. Network replies arrive on other threads, so it also sleeps between checks.
 */
fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The deadline is wall-clock time, because the network replies it waits for run on real
    // threads.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline is only checked while the condition is false, so a condition that already
        // holds returns at once.
        check(System.currentTimeMillis() < end) { "condição não atingida em ${timeoutMs} ms" }
        // Runs the tasks queued on the main looper now, where view-model coroutines resume.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Read when this file's top level first loads, which happens before startServerStandin sets the
 * property. If no value was given, stopServerStandin leaves the property at the last baseUrl.
 */
private val defaultServer = System.getProperty("internetmouse.server")

/**
 * Starts the server stand-in and points the app at it. Call it from @BeforeClass: Robolectric
 * creates the Application, which reads the property in onCreate, only after that.
 */
fun startServerStandin(updateDir: File? = null): StandinServer =
    StandinServer(updateDir).start().also { System.setProperty("internetmouse.server", it.baseUrl) }

fun stopServerStandin(server: StandinServer) {
    server.shutdown()
    defaultServer?.let { System.setProperty("internetmouse.server", it) }
}

/** A PC announced on the LAN: the app's running discovery finds it and resolves it to host and port. */
fun discoverOnLan(context: Context, serviceName: String, fingerprint: String, host: String, port: Int) {
    // Discovery listeners are looked up by this exact type string, so it must match the one the
    // app discovers with.
    val type = "_internetmouse._tcp."
    val nsd = Shadow.extract<ShadowNsdManager>(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
    val found = NsdServiceInfo().apply { this.serviceName = serviceName; serviceType = type }
    // single() fails unless the app has exactly one discovery running for this type.
    nsd.getDiscoveryListeners(type)!!.single().onServiceFound(found)
    val resolved = NsdServiceInfo().apply {
        this.serviceName = serviceName
        serviceType = type
        this.host = InetAddress.getByName(host)
        this.port = port
        setAttribute("fp", fingerprint)
    }
    // The resolve listener exists only after onServiceFound made the app ask to resolve this
    // service, so the order matters.
    nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
}
