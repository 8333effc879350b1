/*
 * Drives MainActivity's two internet dialogs against a local relay. A computer joins the bridge
 * and echoes bytes through a TV service channel, and a browser joins content access and plays
 * library items by command. Other tests check the bridge's ids, frames and ports, relay addresses
 * and expiry, and the content state, command and mapping rules. Helpers click buttons by their
 * text and wait on the texts a dialog shows, so changing a label breaks them.
 */
package ru.braririo.screen

import android.app.AlertDialog
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import ru.braririo.screen.contentremote.ContentRemoteProtocol
import ru.braririo.screen.remote.RemoteProtocol
import stubs.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class InternetJobsTest {
    private lateinit var relay: RelayStandIn
    /**
     * Built on first use; stop() touches it, so every test builds and finishes an activity.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before fun start() { relay = RelayStandIn() }

    @After fun stop() {
        activity.finish()
        relay.close()
    }

    /** Opens a dialog, starts its session and lets a controller join it, up to the TV's question. */
    private fun join(button: String, start: String, path: String, question: String): Pair<AlertDialog, Controller> {
        click(activity.window.decorView, button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog then shows a code, which the controller reads and sends in its join message.
        click(dialog.window!!.decorView, start)
        val controller = Controller(path)
        controller.send(JSONObject().put("type", "join").put("code", shownCode(dialog)))
        // Returns once the TV's question appears and before it is answered, so each caller picks
        // allow or reject.
        waitUntil { question in texts(dialog) }
        return dialog to controller
    }

    /** Takes the content dialog through to a connected controller. */
    private fun connectContent(): Pair<AlertDialog, Controller> {
        val allow = "Разрешить этому оператору контент ВЕДРО"
        // The same label is awaited as the question and then clicked to allow.
        val (dialog, controller) = join("Контент через интернет", "Начать доступ к контенту", "content-relay", allow)
        click(dialog.window!!.decorView, allow)
        // The controller is told of the approval with a connected message.
        assertEquals("connected", controller.json().getString("type"))
        return dialog to controller
    }

    @Test fun computerReachesTvServiceThroughRelay() {
        // A loopback server on 48733, the port InternetBridgeProtocol gives tv-link, echoes
        // whatever it reads.
        ServerSocket(48733, 1, InetAddress.getByName("127.0.0.1")).use { service ->
            thread(isDaemon = true) { service.accept().use { it.getInputStream().copyTo(it.getOutputStream(), 4) } }
            val (dialog, controller) = join("Компьютер через интернет", "Начать подключение", "device-relay", "Да, подключить компьютер")
            click(dialog.window!!.decorView, "Да, подключить компьютер")
            assertEquals("connected", controller.json().getString("type"))
            // The channel id is exactly 16 characters, the length of the frame header.
            controller.send(JSONObject().put("type", "open").put("id", "channel000000001").put("service", "tv-link"))
            assertEquals("opened", controller.json().getString("type"))
            controller.socket.send(InternetBridgeProtocol.frame("channel000000001", "ping".toByteArray()).toByteString())
            // The echoed frame comes back with the same 16-character id before the payload.
            assertEquals("channel000000001ping", (controller.next() as ByteString).utf8())
            click(dialog.window!!.decorView, "Завершить подключение")
            // Ending from the TV sends exactly type ended with reason stopped.
            assertEquals(JSONObject().put("type", "ended").put("reason", "stopped").toString(), controller.json().toString())
        }
    }

    @Test fun refusedComputerIsRejected() {
        val (dialog, controller) = join("Компьютер через интернет", "Начать подключение", "device-relay", "Отклонить подключение")
        click(dialog.window!!.decorView, "Отклонить подключение")
        // Rejecting ends the session with reason rejected instead.
        assertEquals(JSONObject().put("type", "ended").put("reason", "rejected").toString(), controller.json().toString())
    }

    @Test fun browserPicksAndPlaysContent() {
        // The library holds a photo, a 60-second clip, and a playlist named evening that holds
        // only the clip.
        saveLibrary(activity, mapOf("photo" to byteArrayOf(1), "clip" to byteArrayOf(2)), JSONArray()
            .put(media("photo", "Фото", "image/jpeg")).put(media("clip", "Ролик", "video/mp4").put("durationMs", 60_000)),
            JSONArray().put(JSONObject().put("id", "evening").put("name", "Вечер").put("items", JSONArray().put("clip"))))
        val (_, controller) = connectContent()
        // The first message after connected carries the mapped state: two items, and playlists
        // whose name has become title.
        val state = controller.json().getJSONObject("state")
        assertEquals(2, state.getJSONArray("items").length())
        assertEquals("Вечер", state.getJSONArray("playlists").getJSONObject(0).getString("title"))
        // Each command is answered by a result with its id and ok true, then by a new state
        // message, which is returned.
        fun command(id: String, command: JSONObject): JSONObject {
            controller.send(JSONObject().put("type", "command").put("id", id).put("command", command))
            val result = controller.json()
            assertEquals(JSONObject().put("type", "result").put("id", id).put("ok", true).put("message", result.getString("message")).toString(), result.toString())
            return controller.json().getJSONObject("state")
        }
        assertEquals("photo", command("c1", JSONObject().put("action", "select").put("id", "photo")).getString("currentId"))
        // From the photo, next moves one step in the queue, to the clip.
        assertEquals("clip", command("c2", JSONObject().put("action", "next")).getString("currentId"))
        // Seeking 10 seconds from position 0 gives 10,000 ms, inside the clip's 60,000 ms, the
        // limit that coerceIn keeps it to.
        assertEquals(10_000, command("c3", JSONObject().put("action", "seek").put("seconds", 10)).getLong("positionMs"))
        assertEquals(false, command("c4", JSONObject().put("action", "pause")).getBoolean("playing"))
        // A playlist maps to play-from-start with its id. The player keeps only ids still in the
        // library, here the clip, and shows it from 0.
        val playlist = command("c5", JSONObject().put("action", "playlist").put("id", "evening"))
        assertEquals(listOf("clip", true, 0L), listOf(playlist.getString("currentId"), playlist.getBoolean("playing"), playlist.getLong("positionMs")))
        assertEquals("clip", command("c6", JSONObject().put("action", "refresh")).getString("currentId"))
        controller.send(JSONObject().put("type", "command").put("id", "c7").put("command", JSONObject().put("action", "delete")))
        // delete is outside the command rules, so the session ends instead of answering.
        assertEquals("stopped", controller.json().getString("reason"))
        // A new session can still be opened afterwards, and its first message, the state, is
        // skipped.
        val (dialog, again) = connectContent()
        again.json()
        click(dialog.window!!.decorView, "Завершить доступ")
        assertEquals("stopped", again.json().getString("reason"))
    }

    @Test fun messagesOutOfRuleEndContentSession() {
        // Each misbehaviour below, a repeated session message or a binary frame, is expected to
        // end the session.
        val sessionAgain = JSONObject().put("type", "session").put("code", "ABCDEFGHJKLM").put("expiresAt", System.currentTimeMillis() + 60_000)
        listOf<(Controller) -> Unit>(
            { it.send(sessionAgain) },
            { it.socket.send("binary".toByteArray().toByteString()) },
        ).forEach { misbehave ->
            val (dialog, controller) = connectContent()
            controller.json()
            misbehave(controller)
            assertEquals("stopped", controller.json().getString("reason"))
            assertTrue(texts(dialog).any { it.endsWith("Доступ закрыт.") })
            // Hides the dialog so the next round starts again from the main screen.
            click(dialog.window!!.decorView, "Скрыть окно")
        }
        // The relay's "connected" may shorten the session, never extend it.
        relay.connectedExpiryShift = 1_000
        val (dialog, controller) = connectContent()
        // The session ends at once with reason stopped, and the dialog reports invalid data.
        assertEquals("stopped", controller.json().getString("reason"))
        assertTrue("Сервер прислал недопустимые данные. Доступ закрыт." in texts(dialog))
    }

    @Test fun bridgeIdsFramesAndPorts() {
        // Ids are 16 characters of letters, digits, underscore and hyphen.
        assertTrue(InternetBridgeProtocol.id("channel-0000_001"))
        // Refused: too short, a slash, 17 characters, and a number that is not a string.
        listOf("short", "channel-0000/001", "channel-0000-0001", 16).forEach { assertTrue(!InternetBridgeProtocol.id(it)) }
        val frame = InternetBridgeProtocol.frame("channel-0000_001", byteArrayOf(7))
        // A 1-byte payload after the 16-byte header makes 17 bytes.
        assertEquals(listOf(17, "channel-0000_001"), listOf(frame.size, InternetBridgeProtocol.frameId(frame)))
        // 10 bytes are shorter than the header, and 17 zero bytes give a header outside the id
        // alphabet.
        listOf(ByteArray(10), ByteArray(17)).forEach { assertThrows(IllegalArgumentException::class.java) { InternetBridgeProtocol.frameId(it) } }
        assertThrows(IllegalArgumentException::class.java) { InternetBridgeProtocol.frame("bad id", byteArrayOf()) }
        assertEquals(48733, InternetBridgeProtocol.port("tv-link"))
        assertThrows(IllegalArgumentException::class.java) { InternetBridgeProtocol.port("ssh") }
        // request follows the content remote's command id rule, which refuses the space.
        assertTrue(InternetBridgeProtocol.request("abc123") && !InternetBridgeProtocol.request("a b"))
    }

    @Test fun relayEndpointsAndExpiry() {
        assertEquals("wss://relay.example/content-relay", ContentRemoteProtocol.endpoint("https://relay.example", false))
        assertEquals("https://relay.example:8443/content", ContentRemoteProtocol.controllerUrl("https://relay.example:8443/", false))
        // Plain http passes only with debug on, and becomes ws.
        assertEquals("ws://localhost:8080/relay", RemoteProtocol.endpointFromOrigin("http://localhost:8080", true))
        // Refused without debug: http, a path, user info, a query, and another scheme.
        listOf("http://relay.example", "https://relay.example/path", "https://user@relay.example", "https://relay.example?x", "ftp://relay.example")
            .forEach { assertThrows(IllegalArgumentException::class.java) { RemoteProtocol.endpointFromOrigin(it, false) } }
        assertThrows(IllegalArgumentException::class.java) { RemoteProtocol.operatorOrigin("wss://relay.example/other", false) }
        val now = 1_000_000L
        // One millisecond ahead is the nearest expiry that is accepted.
        assertEquals(now + 1, RemoteProtocol.expiry(now + 1, now))
        // 1,200,000 ms is the 20-minute limit, and it is accepted even as a whole Double.
        assertEquals(now + 1_200_000, RemoteProtocol.expiry((now + 1_200_000).toDouble(), now))
        // Refused: now itself, one ms past the limit, a fraction, NaN and a string.
        listOf(now, now + 1_200_001, now + 0.5, Double.NaN, "1000001").forEach { assertNull(RemoteProtocol.expiry(it, now)) }
        assertTrue(RemoteProtocol.connectionFailureMessage(java.net.UnknownHostException(), null).contains("интернет"))
        assertTrue(RemoteProtocol.connectionFailureMessage(RuntimeException(), 503).contains("503"))
    }

    @Test fun contentStateAndCommandChecks() {
        val item = JSONObject().put("id", "a").put("title", "A").put("kind", "image")
        fun state(items: JSONArray, current: Any) = JSONObject().put("items", items).put("playlists", JSONArray())
            .put("currentId", current).put("playing", true).put("positionMs", 5).put("durationMs", 10).put("message", "")
        // A state whose currentId is one of its items passes.
        assertEquals("a", ContentRemoteProtocol.state(state(JSONArray().put(item), "a")).getString("currentId"))
        // Each of these is expected to fail: an unknown currentId, duplicate items, an audio kind,
        // a fractional position, and an extra key.
        listOf(state(JSONArray().put(item), "b"), state(JSONArray().put(item).put(item), "a"),
            state(JSONArray().put(JSONObject(item.toString()).put("kind", "audio")), JSONObject.NULL),
            state(JSONArray(), JSONObject.NULL).put("positionMs", 1.5), state(JSONArray(), JSONObject.NULL).put("extra", 1))
            .forEach { assertThrows(Exception::class.java) { ContentRemoteProtocol.state(it) } }
        // A backward seek of 10 seconds is allowed, while a 5-second seek, play with an id, a
        // select id with a slash, and delete are not.
        assertTrue(ContentRemoteProtocol.command(JSONObject().put("action", "seek").put("seconds", -10)))
        listOf(JSONObject().put("action", "seek").put("seconds", 5), JSONObject().put("action", "play").put("id", "a"),
            JSONObject().put("action", "select").put("id", "a/b"), JSONObject().put("action", "delete"))
            .forEach { assertTrue(!ContentRemoteProtocol.command(it)) }
    }

    @Test fun contentMapping() {
        val snapshot = ContentRemoteMapping.snapshot(JSONObject()
            .put("media", JSONArray().put(media("s", "Песня", "audio/mpeg")).put(media("p", "x".repeat(200), "image/png")))
            .put("player", JSONObject().put("currentId", "").put("message", "a\u0007b").put("positionMs", -5)))
        val items = snapshot.getJSONArray("items")
        // Audio gets a ♫ prefix and kind video, and a 200-character name is cut to 160.
        assertEquals(listOf("♫ Песня", "video", 160, "image"), listOf(items.getJSONObject(0).getString("title"),
            items.getJSONObject(0).getString("kind"), items.getJSONObject(1).getString("title").length, items.getJSONObject(1).getString("kind")))
        // An empty currentId becomes JSON null, the control character is dropped, and a negative
        // position becomes 0.
        assertEquals(listOf(JSONObject.NULL, "ab", 0L), listOf(snapshot.get("currentId"), snapshot.getString("message"), snapshot.getLong("positionMs")))
        // A playlist choice becomes play-from-start with playlistId, the key that
        // ContentPlayer.execute reads.
        assertEquals("{\"action\":\"play-from-start\",\"playlistId\":\"e\"}", ContentRemoteMapping.command(JSONObject().put("action", "playlist").put("id", "e")).toString())
        assertEquals("status", ContentRemoteMapping.command(JSONObject().put("action", "refresh")).getString("action"))
        // Commands outside the rules also throw IllegalArgumentException in mapping.
        listOf(JSONObject().put("action", "seek").put("seconds", 5), JSONObject().put("action", "delete"))
            .forEach { assertThrows(IllegalArgumentException::class.java) { ContentRemoteMapping.command(it) } }
    }
}
