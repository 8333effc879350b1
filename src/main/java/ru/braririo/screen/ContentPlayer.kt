package ru.braririo.screen

import org.json.JSONObject

/**
 * Stand-in for the TV's media player. The real one shows photos and videos on screen and is not
 * rebuilt here: this one keeps what the commands set (current item, playing, position, duration
 * and the last message) and draws nothing.
 */
internal class ContentPlayer(private val library: ContentLibrary) {
    private var queue = listOf<String>()
    private var currentId = ""
    private var playing = false
    private var positionMs = 0L
    private var durationMs = 0L
    private var message = ""

    @Synchronized
    fun status(): JSONObject = JSONObject().put("currentId", currentId).put("playing", playing)
        .put("message", message).put("positionMs", positionMs).put("durationMs", durationMs)

    /** The library with the player's status, as the content remote and the TV link read it. */
    fun snapshot(): JSONObject = library.index().put("player", status())

    /** Runs a command of ContentRemoteMapping.command and answers ok and message. */
    @Synchronized
    fun execute(command: JSONObject): JSONObject {
        when (command.getString("action")) {
            "play-from-start" -> {
                val media = library.index().getJSONArray("media").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
                val ids = if (command.has("playlistId")) {
                    val playlist = library.playlist(command.getString("playlistId")) ?: return failed("Плейлист не найден")
                    playlist.getJSONArray("items").let { items -> (0 until items.length()).map(items::getString) }
                        .filter { it in media }
                        .ifEmpty { return failed("Плейлист пуст") }
                } else media
                val first = if (command.has("mediaId")) command.getString("mediaId") else ids.first()
                if (first !in ids) return failed("Файл не найден")
                queue = ids
                show(first)
            }
            "play" -> if (currentId.isEmpty()) return failed("Нечего показывать") else {
                playing = true
                message = "Показ продолжен"
            }
            "pause" -> {
                playing = false
                message = "Пауза"
            }
            "stop" -> {
                playing = false
                positionMs = 0
                message = "Показ остановлен"
            }
            "next", "previous" -> {
                val index = queue.indexOf(currentId).takeIf { it >= 0 } ?: return failed("Нечего показывать")
                val step = if (command.getString("action") == "next") 1 else queue.size - 1
                show(queue[(index + step) % queue.size])
            }
            "seek" -> positionMs = (positionMs + command.getInt("seconds") * 1_000L).coerceIn(0, durationMs)
            "status" -> {}
            else -> return failed("Команда не поддерживается")
        }
        return JSONObject().put("ok", true).put("message", message)
    }

    private fun show(id: String) {
        val item = library.item(id)
        currentId = id
        playing = true
        positionMs = 0
        durationMs = item?.optLong("durationMs") ?: 0
        message = "Показ: ${item?.optString("name")}"
    }

    private fun failed(reason: String) = JSONObject().put("ok", false).put("message", reason)
}
