/*
 * A new instance starts inactive at ASK_CEDILLA, with nothing answered or captured.
 */
package br.si28.internetmouse.ui.keyboard

data class KeyboardWizardUiState(
    val active: Boolean = false,
    val step: KeyboardWizardStep = KeyboardWizardStep.ASK_CEDILLA,
    val hasCedilla: Boolean? = null,
    val lastCapturedLabel: String? = null,
)
