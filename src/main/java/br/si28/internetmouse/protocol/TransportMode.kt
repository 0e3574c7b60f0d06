/*
 * Lists the transport choices, each tied to a fixed one-byte id.
 */
package br.si28.internetmouse.protocol

enum class TransportMode(val id: Byte) {
    AUTO(0),
    LOCAL(1),
    INTERNET(2)
}
