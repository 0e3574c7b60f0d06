package br.si28.internetmouse.domain.model

/**
 * Estado dos dispositivos de entrada (mouse e teclado).
 */
data class InputDeviceState(
    val mouseConnected: Boolean = false,
    val keyboardConnected: Boolean = false,
    val mouseName: String? = null,
    val keyboardName: String? = null,
    val keyboardDescriptor: String? = null
)
