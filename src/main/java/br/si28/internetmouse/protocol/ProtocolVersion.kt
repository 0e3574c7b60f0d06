/*
 * Fixed values: the protocol version byte and the app version string.
 */
package br.si28.internetmouse.protocol

object ProtocolVersion {
    const val CURRENT: Byte = 1
    const val APP_VERSION: String = "1.0.0-phase1"
}
