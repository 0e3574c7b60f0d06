/*
 * Decides from Android InputDevice source bits whether a device counts as a mouse or as an
 * external alphabetic keyboard. countsAsKeyboard combines both checks so that a keyboard-looking
 * device is rejected if it also reports mouse sources or shares a name with a connected mouse.
 */
package br.si28.internetmouse.core.input

import android.view.InputDevice

object InputDeviceClassifier {

    fun isMouse(sources: Int, isExternal: Boolean): Boolean {
        // The third case accepts an external device with any pointer-class bit, provided it has no
        // touchscreen bit.
        return (sources and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
               (sources and InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE ||
               (isExternal &&
                   (sources and InputDevice.SOURCE_CLASS_POINTER) != 0 &&
                   (sources and InputDevice.SOURCE_TOUCHSCREEN) == 0)
    }

    fun isAlphabeticKeyboard(sources: Int, isExternal: Boolean, keyboardType: Int): Boolean {
        return isExternal &&
               (sources and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD &&
               keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
    }

    fun countsAsKeyboard(
        sources: Int,
        isExternal: Boolean,
        keyboardType: Int,
        name: String,
        connectedMouseNames: Set<String>,
    ): Boolean {
        if (!isAlphabeticKeyboard(sources, isExternal, keyboardType)) return false
        if (isMouse(sources, isExternal)) return false
        // Rejects a device whose name equals a detected mouse's name, even when its own sources
        // pass the keyboard check.
        if (name in connectedMouseNames) return false
        return true
    }
}
