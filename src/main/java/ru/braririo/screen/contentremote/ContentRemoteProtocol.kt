/*
 * Validates and rebuilds JSON exchanged with a browser that controls TV content. Small predicates
 * check ids, codes, text and exact key sets. command() accepts only fixed action shapes. state()
 * rebuilds a reported player state from checked fields only and throws IllegalArgumentException on
 * any deviation. result() wraps a command outcome with its id. The endpoint and URL helpers derive
 * content paths from RemoteProtocol's relay endpoint and operator origin.
 */
package ru.braririo.screen.contentremote

import org.json.JSONArray
import org.json.JSONObject
import ru.braririo.screen.remote.RemoteProtocol

/** Strict browser-controlled content commands. */
internal object ContentRemoteProtocol {
    /**
     * 20 minutes, which is 1,200,000 ms.
     */
    const val SESSION_MILLIS = 20 * 60_000L
    const val MAX_JSON = 64 * 1024
    const val MAX_INCOMING = 4 * 1024

    private val idPattern = Regex("[A-Za-z0-9_-]{1,80}")
    private val commandPattern = Regex("[A-Za-z0-9_-]{1,48}")
    private val codePattern = Regex("[A-HJ-NP-Z2-9]{12}")
    /**
     * Requires exactly these keys, so both a missing key and an extra key fail.
     */
    fun keys(value: JSONObject, names: Set<String>) = value.keys().asSequence().toSet() == names
    fun id(value: Any?) = value is String && idPattern.matches(value)
    fun commandId(value: Any?) = value is String && commandPattern.matches(value)
    fun code(value: Any?) = value is String && codePattern.matches(value)

    /**
     * An empty string passes, and length counts UTF-16 units.
     */
    fun text(value: Any?, maximum: Int) =
        value is String && value.length <= maximum && value.none(Char::isISOControl)

    fun endpoint(origin: String, debug: Boolean) =
        RemoteProtocol.endpointFromOrigin(origin, debug).removeSuffix("/relay") + "/content-relay"

    fun controllerUrl(origin: String, debug: Boolean): String =
        RemoteProtocol.operatorOrigin(RemoteProtocol.endpointFromOrigin(origin, debug), debug) + "/content"

    fun expiry(value: Any?, now: Long) = RemoteProtocol.expiry(value, now)

    /**
     * Accepts whole non-negative numbers up to 604,800,000 ms, so 1000.0 passes while 1.5 or a NaN
     * fails.
     */
    private fun time(value: Any?) = value is Number && value.toDouble().isFinite() &&
        value.toDouble() == value.toLong().toDouble() && value.toLong() in 0..604_800_000L

    /**
     * A missing or non-string action gives an empty string from optString, which falls to false.
     */
    fun command(value: JSONObject) = when (value.optString("action")) {
        "previous", "next", "play", "pause", "stop", "refresh" -> keys(value, setOf("action"))
        "playlist", "select" -> keys(value, setOf("action", "id")) && id(value.opt("id"))
        "seek" -> keys(value, setOf("action", "seconds")) &&
            value.opt("seconds") is Number && setOf(-10.0, 10.0).contains((value.opt("seconds") as Number).toDouble())
        else -> false
    }

    fun state(source: JSONObject): JSONObject {
        require(keys(source, setOf("items", "playlists", "currentId", "playing", "positionMs", "durationMs", "message")))
        // playing must be a real Boolean, so a string such as "true" is rejected.
        require(text(source.opt("message"), 256) && source.opt("playing") is Boolean && time(source.opt("positionMs")) && time(source.opt("durationMs")))
        val sourceItems = source.getJSONArray("items")
        val sourcePlaylists = source.getJSONArray("playlists")
        // At most 100 items and 32 playlists are allowed.
        require(sourceItems.length() <= 100 && sourcePlaylists.length() <= 32)
        val itemIds = HashSet<String>()
        val playlistIds = HashSet<String>()
        val items = JSONArray()
        val playlists = JSONArray()
        for (index in 0 until sourceItems.length()) {
            val item = sourceItems.getJSONObject(index)
            require(keys(item, setOf("id", "title", "kind")) && id(item.opt("id")) && text(item.opt("title"), 160) &&
                item.getString("title").isNotBlank() && item.optString("kind") in setOf("image", "video") && itemIds.add(item.getString("id")))
            // Copying only the checked fields means unexpected nested data never reaches the
            // output.
            items.put(JSONObject().put("id", item.getString("id")).put("title", item.getString("title")).put("kind", item.getString("kind")))
        }
        for (index in 0 until sourcePlaylists.length()) {
            val playlist = sourcePlaylists.getJSONObject(index)
            require(keys(playlist, setOf("id", "title")) && id(playlist.opt("id")) && text(playlist.opt("title"), 160) &&
                playlist.getString("title").isNotBlank() && playlistIds.add(playlist.getString("id")))
            playlists.put(JSONObject().put("id", playlist.getString("id")).put("title", playlist.getString("title")))
        }
        val currentId = source.opt("currentId")
        // currentId must be JSON null or the id of a listed item, so an empty item list forces
        // null.
        require(currentId == JSONObject.NULL || (currentId is String && id(currentId) && currentId in itemIds))
        return JSONObject()
            .put("items", items).put("playlists", playlists)
            .put("currentId", currentId).put("playing", source.getBoolean("playing"))
            .put("positionMs", source.getLong("positionMs")).put("durationMs", source.getLong("durationMs"))
            .put("message", source.getString("message"))
    }

    fun result(id: String, source: JSONObject): JSONObject {
        // The id must match the command pattern of 1 to 48 chars, and the message is limited to
        // 256 chars with no control characters.
        require(commandId(id) && source.opt("ok") is Boolean && text(source.opt("message"), 256))
        return JSONObject().put("type", "result").put("id", id)
            .put("ok", source.getBoolean("ok")).put("message", source.getString("message"))
    }
}
