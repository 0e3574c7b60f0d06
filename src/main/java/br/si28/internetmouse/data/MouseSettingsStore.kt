/*
 * Reads and writes three touchpad settings in a private SharedPreferences file: a pointer
 * sensitivity and two scroll-inversion flags. The setters save asynchronously with apply(). get()
 * builds a fresh Settings snapshot on each call, so callers see later changes only by calling it
 * again.
 */
package br.si28.internetmouse.data

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.roundToInt

/**
 * Persists touchpad preferences (never the shared fingerprint).
 */
class MouseSettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("internetmouse_input", Context.MODE_PRIVATE)

    data class Settings(
        val sensitivity: Float,
        val invertScrollVertical: Boolean,
        val invertScrollHorizontal: Boolean,
    )

    /**
     * The stored sensitivity is clamped to 1.0–3.0 but not snapped, so a stored 4.0 reads as 3.0.
     * Absent keys fall back to 1.75 and false.
     */
    fun get(): Settings =
        Settings(
            sensitivity = prefs.getFloat(KEY_SENSITIVITY, DEFAULT_SENSITIVITY).coerceIn(MIN_SENSITIVITY, MAX_SENSITIVITY),
            invertScrollVertical = prefs.getBoolean(KEY_INVERT_SCROLL_V, false),
            invertScrollHorizontal = prefs.getBoolean(KEY_INVERT_SCROLL_H, false),
        )

    fun setSensitivity(value: Float) {
        prefs.edit().putFloat(KEY_SENSITIVITY, snapSensitivity(value)).apply()
    }

    fun setInvertScrollVertical(value: Boolean) {
        prefs.edit().putBoolean(KEY_INVERT_SCROLL_V, value).apply()
    }

    fun setInvertScrollHorizontal(value: Boolean) {
        prefs.edit().putBoolean(KEY_INVERT_SCROLL_H, value).apply()
    }

    companion object {
        const val MIN_SENSITIVITY = 1.0f
        const val MAX_SENSITIVITY = 3.0f
        const val DEFAULT_SENSITIVITY = 1.75f
        const val SENSITIVITY_STEP = 0.25f

        /**
         * Rounds to the nearest 0.25 step above 1.0 and caps the result at 8 steps, which is
         * exactly 3.0. For example, 1.8 gives 3.2, rounded to 3 steps, so 1.75; 5.0 gives 3.0 and
         * 0.2 gives 1.0. A NaN input makes roundToInt throw.
         */
        fun snapSensitivity(value: Float): Float {
            val steps = ((value - MIN_SENSITIVITY) / SENSITIVITY_STEP).roundToInt()
                .coerceIn(0, 8)
            return (MIN_SENSITIVITY + steps * SENSITIVITY_STEP).coerceIn(MIN_SENSITIVITY, MAX_SENSITIVITY)
        }

        private const val KEY_SENSITIVITY = "mouse_sensitivity"
        private const val KEY_INVERT_SCROLL_V = "mouse_invert_scroll_v"
        private const val KEY_INVERT_SCROLL_H = "mouse_invert_scroll_h"
    }
}
