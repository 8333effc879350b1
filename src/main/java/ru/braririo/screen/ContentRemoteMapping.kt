/*
 * Converts player JSON into bounded payloads for a remote control, and remote requests back into
 * player commands. snapshot trims library, playlist and player state to capped counts and lengths.
 * command admits only a fixed set of actions and rejects anything else with
 * IllegalArgumentException. result reduces a player reply to ok and a short message.
 */
package ru.braririo.screen

import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal object ContentRemoteMapping {
    fun snapshot(source: JSONObject): JSONObject {
        val items = JSONArray()
        val media = source.optJSONArray("media") ?: JSONArray()
        // At most 100 media entries are copied, and a missing id, name or mime throws from the
        // getters.
        for (index in 0 until min(media.length(), 100)) {
            val item = media.getJSONObject(index)
            val audio = item.getString("mime") in ContentWire.audioTypes
            // Audio titles get a note prefix before the 160-character cut; any mime not starting
            // with image/ is reported as video, audio included.
            items.put(JSONObject()
                .put("id", item.getString("id"))
                .put("title", ((if (audio) "♫ " else "") + item.getString("name")).take(160))
                .put("kind", if (item.getString("mime").startsWith("image/")) "image" else "video"))
        }
        val playlists = JSONArray()
        val collections = source.optJSONArray("playlists") ?: JSONArray()
        for (index in 0 until min(collections.length(), 32)) {
            val item = collections.getJSONObject(index)
            playlists.put(JSONObject().put("id", item.getString("id")).put("title", item.getString("name").take(160)))
        }
        val value = source.optJSONObject("player") ?: JSONObject()
        return JSONObject()
            .put("items", items)
            .put("playlists", playlists)
            .put("currentId", value.optString("currentId").takeIf(String::isNotEmpty) ?: JSONObject.NULL)
            .put("playing", value.optBoolean("playing"))
            .put("message", value.optString("message").filterNot(Char::isISOControl).take(256))
            .put("positionMs", value.optLong("positionMs").coerceAtLeast(0))
            .put("durationMs", value.optLong("durationMs").coerceAtLeast(0))
    }
    fun command(source: JSONObject): JSONObject = when (val action = source.getString("action")) {
        "play", "next", "previous", "pause", "stop" -> JSONObject().put("action", action)
        "seek" -> source.getInt("seconds").also { require(it == -10 || it == 10) }.let {
            JSONObject().put("action", "seek").put("seconds", it)
        }
        "select" -> JSONObject().put("action", "play-from-start").put("mediaId", source.getString("id"))
        "playlist" -> JSONObject().put("action", "play-from-start").put("playlistId", source.getString("id"))
        "refresh" -> JSONObject().put("action", "status")
        else -> throw IllegalArgumentException("Unsupported content command")
    }
    fun result(source: JSONObject): JSONObject =
        JSONObject().put("ok", source.optBoolean("ok")).put("message", source.optString("message").take(256))
}
