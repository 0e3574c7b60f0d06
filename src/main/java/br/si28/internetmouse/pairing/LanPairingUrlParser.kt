/*
 * Forwards every call straight to PairingUrlParser.parse, returning whatever it returns.
 */
package br.si28.internetmouse.pairing

object LanPairingUrlParser {
    fun parse(raw: String) = PairingUrlParser.parse(raw)
}
