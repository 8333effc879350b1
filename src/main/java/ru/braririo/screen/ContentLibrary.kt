package ru.braririo.screen

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject
import ru.braririo.screen.contentremote.ContentRemoteProtocol

/**
 * The TV's saved content in the app's files folder: content/index.json lists the media (id, name,
 * mime) and the playlists (id, name, items: media ids), and content/media/<id> holds each file.
 */
internal class ContentLibrary(context: Context) {
    private val folder = File(context.filesDir, "content")

    /** The saved index; an empty library has no index file yet. */
    fun index(): JSONObject = File(folder, "index.json").takeIf(File::isFile)
        ?.let { JSONObject(it.readText()) }
        ?: JSONObject().put("media", JSONArray()).put("playlists", JSONArray())

    fun item(id: String): JSONObject? = find("media", id)

    fun playlist(id: String): JSONObject? = find("playlists", id)

    private fun find(list: String, id: String): JSONObject? {
        val entries = index().optJSONArray(list) ?: return null
        return (0 until entries.length()).map(entries::getJSONObject).firstOrNull { it.optString("id") == id }
    }

    fun mediaFile(id: String): File {
        validId(id)
        return File(folder, "media/$id").takeIf(File::isFile)
            ?: throw FileNotFoundException("Файл удалён из памяти ТВ")
    }

    fun thumbnailFile(id: String): File {
        validId(id)
        return File(File(folder, "thumbnails").apply { mkdirs() }, "$id.jpg")
    }

    companion object {
        /** Ids reach the content remote and name files, so they keep to its id alphabet. */
        fun validId(id: String) = require(ContentRemoteProtocol.id(id)) { "Недопустимый идентификатор файла" }
    }
}
