/*
 * Persists keyboard settings in private SharedPreferences. A single global mode, layout and preset
 * are stored as separate ints, while per-device profiles are kept together in one JSON string
 * keyed by device descriptor. Readers fall back to the global settings whenever a device has no
 * usable profile, and the global Settings never carry a cedilla flag, overrides or label. Each
 * save rewrites the whole profile JSON through apply, so writes are committed asynchronously.
 */
package br.si28.internetmouse.data

import android.content.Context
import android.content.SharedPreferences
import br.si28.internetmouse.core.input.KeyOverride
import br.si28.internetmouse.core.input.KeymapPreset
import br.si28.internetmouse.protocol.KeyboardLayout
import br.si28.internetmouse.protocol.KeyboardMode
import org.json.JSONObject

class KeyboardSettingsStore(context: Context) {

    /**
     * Using applicationContext keeps the store from holding a reference to the caller's Context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Settings(
        val mode: KeyboardMode,
        val layout: KeyboardLayout,
        val keymapPreset: KeymapPreset = KeymapPreset.STANDARD,
        val hasCedilla: Boolean? = null,
        val overrides: Map<Int, KeyOverride> = emptyMap(),
        val deviceLabel: String = "",
    )

    /**
     * Mode and layout ids are bytes stored as ints and converted back through each type's fromId.
     */
    fun getGlobal(): Settings = Settings(
        mode = KeyboardMode.fromId(prefs.getInt(KEY_MODE, KeyboardMode.HYBRID.id.toInt()).toByte()),
        layout = KeyboardLayout.fromId(prefs.getInt(KEY_LAYOUT, KeyboardLayout.ABNT2.id.toInt()).toByte()),
        keymapPreset = KeymapPreset.fromId(prefs.getInt(KEY_PRESET, KeymapPreset.STANDARD.id)),
    )

    fun setGlobal(
        mode: KeyboardMode,
        layout: KeyboardLayout,
        keymapPreset: KeymapPreset,
    ) {
        prefs.edit()
            .putInt(KEY_MODE, mode.id.toInt())
            .putInt(KEY_LAYOUT, layout.id.toInt())
            .putInt(KEY_PRESET, keymapPreset.id)
            .apply()
    }

    fun getForDevice(descriptor: String?): Settings {
        // Global settings are returned for a null or blank descriptor, when no profiles exist,
        // when the descriptor has no entry, or when the JSON fails to parse.
        if (descriptor.isNullOrBlank()) return getGlobal()

        val raw = prefs.getString(KEY_PROFILES, null) ?: return getGlobal()
        return try {
            val root = JSONObject(raw)
            if (!root.has(descriptor)) return getGlobal()
            val obj = root.getJSONObject(descriptor)
            val mode = KeyboardMode.fromId(obj.optInt("mode", KeyboardMode.HYBRID.id.toInt()).toByte())
            val layout = KeyboardLayout.fromId(obj.optInt("layout", KeyboardLayout.ABNT2.id.toInt()).toByte())
            val preset = KeymapPreset.fromId(obj.optInt("preset", KeymapPreset.STANDARD.id))
            // When the key is absent this is null, so a profile saved without hasCedilla reads
            // back as unknown rather than false.
            val hasCedilla =
                if (obj.has("hasCedilla")) obj.optBoolean("hasCedilla") else null
            val overrides = readOverrides(obj.optJSONObject("overrides"))
            val label = obj.optString("label", "")
            Settings(
                mode = mode,
                layout = layout,
                keymapPreset = preset,
                hasCedilla = hasCedilla,
                overrides = overrides,
                deviceLabel = label,
            )
        } catch (e: Exception) {
            getGlobal()
        }
    }

    fun saveForDevice(
        descriptor: String,
        label: String,
        mode: KeyboardMode,
        layout: KeyboardLayout,
        keymapPreset: KeymapPreset,
        hasCedilla: Boolean? = null,
        overrides: Map<Int, KeyOverride> = emptyMap(),
    ) {
        val root = try {
            // Unparseable stored JSON is replaced by an empty object, so saving in that case
            // discards every other device's profile.
            JSONObject(prefs.getString(KEY_PROFILES, "{}") ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val obj = JSONObject()
            .put("mode", mode.id)
            .put("layout", layout.id)
            .put("preset", keymapPreset.id)
            .put("label", label)
            .put("overrides", writeOverrides(overrides))
        if (hasCedilla != null) obj.put("hasCedilla", hasCedilla)
        // Replaces the whole entry for this descriptor; nothing from the previous profile is
        // merged in.
        root.put(descriptor, obj)
        prefs.edit().putString(KEY_PROFILES, root.toString()).apply()
    }

    fun hasProfile(descriptor: String?): Boolean {
        if (descriptor.isNullOrBlank()) return false
        return try {
            JSONObject(prefs.getString(KEY_PROFILES, "{}") ?: "{}").has(descriptor)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Keys that are not integers and values that are not objects are skipped; a missing unicode or
     * unicodeShift stays null.
     */
    private fun readOverrides(json: JSONObject?): Map<Int, KeyOverride> {
        if (json == null) return emptyMap()
        val out = mutableMapOf<Int, KeyOverride>()
        val it = json.keys()
        while (it.hasNext()) {
            val key = it.next()
            val keyCode = key.toIntOrNull() ?: continue
            val entry = json.optJSONObject(key) ?: continue
            val unicode = if (entry.has("unicode")) entry.optInt("unicode") else null
            val unicodeShift = if (entry.has("unicodeShift")) entry.optInt("unicodeShift") else null
            out[keyCode] = KeyOverride(unicode = unicode, unicodeShift = unicodeShift)
        }
        return out
    }

    /**
     * Null glyphs are omitted so readOverrides restores them as null; key codes become string keys
     * because JSON object keys are strings.
     */
    private fun writeOverrides(overrides: Map<Int, KeyOverride>): JSONObject {
        val obj = JSONObject()
        overrides.forEach { (keyCode, override) ->
            val inner = JSONObject()
            override.unicode?.let { inner.put("unicode", it) }
            override.unicodeShift?.let { inner.put("unicodeShift", it) }
            obj.put(keyCode.toString(), inner)
        }
        return obj
    }

    private companion object {
        const val PREFS = "internetmouse_input"
        const val KEY_MODE = "keyboard_mode"
        const val KEY_LAYOUT = "keyboard_layout"
        const val KEY_PRESET = "keyboard_keymap_preset"
        const val KEY_PROFILES = "keyboard_profiles"
    }
}
