/*
 * Checks the rules InputDeviceClassifier applies to device source flags and properties when it
 * decides whether a device is a mouse and whether it counts as a keyboard.
 */
package br.si28.internetmouse.core.input

import android.view.InputDevice
import org.junit.Assert.assertEquals
import org.junit.Test

class InputDeviceClassifierTest {
    private val alphabetic = InputDevice.KEYBOARD_TYPE_ALPHABETIC

    @Test
    fun mouseByItsSources() {
        // Only the mouse sources count; a touchscreen is rejected even with the second argument
        // set to true.
        assertEquals(listOf(true, true, false, false), listOf(
            InputDeviceClassifier.isMouse(InputDevice.SOURCE_MOUSE, false),
            InputDeviceClassifier.isMouse(InputDevice.SOURCE_MOUSE_RELATIVE, false),
            InputDeviceClassifier.isMouse(InputDevice.SOURCE_STYLUS, false),
            InputDeviceClassifier.isMouse(InputDevice.SOURCE_TOUCHSCREEN, true),
        ))
    }

    @Test
    fun keyboardMustBeExternalAlphabeticAndNotAMouse() {
        val kb = InputDevice.SOURCE_KEYBOARD
        fun counts(sources: Int, external: Boolean = true, type: Int = alphabetic, name: String = "K") =
            InputDeviceClassifier.countsAsKeyboard(sources, external, type, name, setOf("M"))
        // The first case is the baseline that passes. Each later case changes one thing: not
        // external, non-alphabetic type, a mouse source added to the keyboard source, or a name
        // found in the set passed last ("M").
        assertEquals(listOf(true, false, false, false, false), listOf(
            counts(kb),
            counts(kb, external = false),
            counts(kb, type = InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC),
            counts(kb or InputDevice.SOURCE_MOUSE),
            counts(kb, name = "M"),
        ))
    }
}
