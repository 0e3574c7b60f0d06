/*
 * Walks KeyboardWizardStep from firstCalibrationStep through nextAfter and checks the order of
 * steps with and without the cedilla key.
 */
package br.si28.internetmouse.ui.keyboard

import br.si28.internetmouse.ui.keyboard.KeyboardWizardStep.*
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyboardWizardStepTest {
    /**
     * takeIf yields null once the current step is DONE, which ends the sequence with a single
     * DONE; without it the walk would not end, because nextAfter(DONE) returns DONE again.
     */
    private fun walk(hasCedilla: Boolean): List<KeyboardWizardStep> =
        generateSequence(KeyboardWizardStep.firstCalibrationStep(hasCedilla)) { step ->
            KeyboardWizardStep.nextAfter(step, hasCedilla).takeIf { step != DONE }
        }.toList()

    @Test
    fun withCedillaTheWalkAsksForTheCedillaKey() {
        assertEquals(listOf(KEY_QUESTION, KEY_DOUBLE_QUOTE, KEY_TILDE, KEY_LBRACKET, KEY_CEDILLA, KEY_ACUTE, DONE), walk(true))
    }

    @Test
    fun withoutCedillaTheWalkSkipsItAndDoneStaysDone() {
        assertEquals(listOf(KEY_QUESTION, KEY_DOUBLE_QUOTE, KEY_TILDE, KEY_LBRACKET, KEY_ACUTE, DONE), walk(false))
        assertEquals(DONE, KeyboardWizardStep.nextAfter(DONE, false))
    }
}
