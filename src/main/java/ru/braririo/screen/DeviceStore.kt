package ru.braririo.screen

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saved devices, kept as a JSON list in the app's preferences under the given name. */
internal class DeviceStore(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun list(): List<SavedDevice> {
        val devices = JSONArray(preferences.getString("devices", null) ?: "[]")
        return (0 until devices.length()).map(devices::getJSONObject).map {
            SavedDevice(it.getString("id"), it.getString("name"), it.getString("host"), it.optString("bluetooth"))
        }
    }

    /** Replaces the entry with the same id. */
    @Synchronized
    fun save(device: SavedDevice) {
        val devices = list().filterNot { it.id == device.id } + device
        val encoded = JSONArray(devices.map {
            JSONObject().put("id", it.id).put("name", it.name).put("host", it.host).put("bluetooth", it.bluetooth)
        })
        preferences.edit().putString("devices", encoded.toString()).commit()
    }
}
