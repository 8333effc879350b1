package ru.braririo.screen

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.views

/** Runs the main looper until the condition holds, so network callbacks reach the dialogs. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun texts(dialog: Dialog) = views(dialog.window!!.decorView).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

/** Presses a button, then lets the main looper run what the press posted, as a real tap would. */
fun click(root: View, text: String) {
    views(root).filterIsInstance<Button>().single { it.isShown && it.text.toString() == text }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The session code a dialog shows in groups of four. */
fun shownCode(dialog: Dialog): String {
    waitUntil { texts(dialog).any { it.matches(Regex("(\\w{4} ){2}\\w{4}")) } }
    return texts(dialog).first { it.matches(Regex("(\\w{4} ){2}\\w{4}")) }.replace(" ", "")
}

/** A computer or browser on the relay stand-in. */
class Controller(path: String) {
    private val messages = LinkedBlockingQueue<Any>()
    val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url("wss://relay.example/$path").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = messages.put(JSONObject(text))
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = messages.put(bytes)
        })

    fun send(value: JSONObject) = check(socket.send(value.toString()))

    fun next(): Any {
        var value: Any? = null
        waitUntil { messages.poll()?.also { value = it } != null }
        return value!!
    }

    fun json() = next() as JSONObject
}

/** Saves media files and the index, as the TV app keeps its library. */
fun saveLibrary(context: Context, files: Map<String, ByteArray>, media: JSONArray, playlists: JSONArray = JSONArray()) {
    val folder = File(context.filesDir, "content/media").apply { mkdirs() }
    files.forEach { (id, bytes) -> File(folder, id).writeBytes(bytes) }
    File(folder.parentFile, "index.json").writeText(JSONObject().put("media", media).put("playlists", playlists).toString())
}

fun media(id: String, name: String, mime: String): JSONObject = JSONObject().put("id", id).put("name", name).put("mime", mime)
