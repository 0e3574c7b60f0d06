/*
 * Pairs a host and port with an optional fingerprint, null by default.
 */
package br.si28.internetmouse.domain.transport

data class TransportEndpoint(
    val host: String,
    val port: Int,
    val fingerprint: String? = null,
)
