/*
 * Carries the chosen keyboard mode, layout and a device label, passed to ProtocolMessage tagged
 * KEYBOARD_SETTINGS.
 */
package br.si28.internetmouse.protocol

data class KeyboardSettingsMessage(
    override val sequenceNumber: Long,
    override val timestampMs: Long,
    val mode: KeyboardMode,
    val layout: KeyboardLayout,
    val deviceLabel: String
) : ProtocolMessage(MessageType.KEYBOARD_SETTINGS, sequenceNumber, timestampMs)
