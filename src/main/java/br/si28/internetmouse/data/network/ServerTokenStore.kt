/*
 * Persists one device registration as JSON in private SharedPreferences, stamped with the time it
 * was saved. load returns it only while more than ten minutes of its validity remain.
 */
package br.si28.internetmouse.data.network

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class ServerTokenStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(reg: DeviceRegistration) {
        val json = JSONObject()
            .put("serverDeviceId", reg.serverDeviceId)
            .put("accessToken", reg.accessToken)
            .put("expiresIn", reg.expiresIn)
            .put("obtainedAtMs", System.currentTimeMillis())
        prefs.edit().putString(KEY_JSON, json.toString()).apply()
    }

    fun load(): DeviceRegistration? {
        val raw = prefs.getString(KEY_JSON, null) ?: return null
        val json = JSONObject(raw)
        val obtained = json.optLong("obtainedAtMs", 0L)
        // getInt and getString throw JSONException on a missing key, and JSONObject(raw) throws
        // the same way on malformed text.
        val expiresIn = json.getInt("expiresIn")
        val marginMs = RENEW_MARGIN_SECONDS * 1000L
        // With expiresIn 3600, the cutoff is 3,000,000 ms, so load returns null from 50 minutes
        // after saving; a missing timestamp or an expiresIn of 600 or less always yields null.
        if (obtained <= 0L || System.currentTimeMillis() - obtained >= expiresIn * 1000L - marginMs) {
            return null
        }
        return DeviceRegistration(
            serverDeviceId = json.getString("serverDeviceId"),
            accessToken = json.getString("accessToken"),
            expiresIn = expiresIn,
        )
    }

    fun clear() {
        prefs.edit().remove(KEY_JSON).apply()
    }

    companion object {
        private const val PREFS = "internetmouse_server"
        private const val KEY_JSON = "registration"
        private const val RENEW_MARGIN_SECONDS = 600
    }
}
