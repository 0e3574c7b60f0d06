/*
 * Keeps the list of known PCs as one JSON array string in a private SharedPreferences file. Every
 * operation decodes the whole array through getAll, and each change re-encodes and rewrites the
 * whole list through saveAll. save merges an incoming record with any stored one it matches by
 * device id, fingerprint or VPS id, so partial updates keep the earlier host, port, VPS id and
 * key.
 */
package br.si28.internetmouse.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import br.si28.internetmouse.domain.model.PcDevice
import org.json.JSONArray
import org.json.JSONObject

class PcRepository(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("internetmouse_pcs", Context.MODE_PRIVATE)

    fun getAll(): List<PcDevice> {
        // A missing key reads as an empty list. A record lacking deviceId, displayName or
        // fingerprint makes getString throw JSONException.
        val arr = JSONArray(prefs.getString(KEY_DEVICES, "[]") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PcDevice(
                deviceId = o.getString("deviceId"),
                displayName = o.getString("displayName"),
                fingerprint = o.getString("fingerprint"),
                publicKey = Base64.decode(o.getString("publicKey"), Base64.NO_WRAP),
                host = o.optString("host").takeIf { it.isNotEmpty() },
                port = o.optInt("port", DEFAULT_TCP_PORT),
                vpsDeviceId = o.optString("vpsDeviceId").takeIf { it.isNotEmpty() },
                isOnline = o.optBoolean("isOnline", false),
                lastSeenMs = o.optLong("lastSeenMs", 0L),
                protocolVersion = o.optInt("protocolVersion", 1),
            )
        }
    }

    fun save(device: PcDevice) {
        val existingList = getAll()
        val existing = existingList.firstOrNull { it.matches(device) }
        // Every matching entry is removed, so duplicates collapse into the single merged record,
        // which is appended at the end.
        val list = existingList.filterNot { it.matches(device) }.toMutableList()
        val mergedHost = device.host ?: existing?.host
        // An incoming default port counts as unset. With a stored port of 9000, an incoming 8765
        // keeps 9000 and an incoming 9100 replaces it.
        val mergedPort = when {
            existing == null -> device.port
            device.port != DEFAULT_TCP_PORT -> device.port
            else -> existing.port
        }
        val mergedVpsId = device.vpsDeviceId ?: existing?.vpsDeviceId
        // An empty key counts as unknown, so a record sent without a key keeps the stored one.
        val mergedKey = when {
            device.publicKey.isNotEmpty() -> device.publicKey
            existing != null -> existing.publicKey
            else -> ByteArray(0)
        }
        val merged = device.copy(
            publicKey = mergedKey,
            host = mergedHost,
            port = mergedPort,
            vpsDeviceId = mergedVpsId,
        )
        list.add(merged)
        saveAll(list)
    }

    fun remove(deviceId: String) {
        // Removes only exact device id matches; an unknown id rewrites the list unchanged.
        saveAll(getAll().filterNot { it.deviceId == deviceId })
    }

    fun findByFingerprint(fingerprint: String): PcDevice? {
        return getAll().firstOrNull { it.fingerprint.equals(fingerprint, ignoreCase = true) }
    }

    /**
     * Fingerprints compare case-insensitively. The VPS id counts only when the incoming record's
     * VPS id is non-blank, so two records without one never match on it.
     */
    private fun PcDevice.matches(other: PcDevice): Boolean {
        if (deviceId == other.deviceId) return true
        if (fingerprint.equals(other.fingerprint, ignoreCase = true)) return true
        return !other.vpsDeviceId.isNullOrBlank() && vpsDeviceId == other.vpsDeviceId
    }

    private fun saveAll(devices: List<PcDevice>) {
        val arr = JSONArray()
        devices.forEach { d ->
            arr.put(
                JSONObject()
                    .put("deviceId", d.deviceId)
                    .put("displayName", d.displayName)
                    .put("fingerprint", d.fingerprint)
                    .put("publicKey", Base64.encodeToString(d.publicKey, Base64.NO_WRAP))
                    .put("host", d.host)
                    .put("port", d.port)
                    .put("vpsDeviceId", d.vpsDeviceId)
                    .put("isOnline", d.isOnline)
                    .put("lastSeenMs", d.lastSeenMs)
                    .put("protocolVersion", d.protocolVersion),
            )
        }
        prefs.edit().putString(KEY_DEVICES, arr.toString()).apply()
    }

    companion object {
        private const val KEY_DEVICES = "devices"
        private const val DEFAULT_TCP_PORT = 8765
    }
}
