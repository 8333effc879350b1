/*
 * Runs an on-screen dialog through which an operator on another device can browse and control the
 * content listing over a WebSocket relay, but only after the user approves each request here.
 * begin opens the socket and announces the host. The server's session code is shown as a QR code
 * and a grouped text code. A request reveals the allow and reject buttons, and after approval and
 * a connected message each command is checked, run through execute and answered, with state
 * snapshots pushed every two seconds. Socket callbacks hop to the main thread, where a generation
 * counter discards events from older sockets. A one-second tick enforces every deadline, and
 * finish tears everything down.
 */
package ru.braririo.screen.contentremote

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import ru.braririo.screen.remote.RemoteProtocol
import ru.braririo.screen.showThemed

/**
 * snapshot supplies the content listing, which is passed through ContentRemoteProtocol.state
 * before sending, and execute runs one operator command and returns its JSON result. Both are
 * invoked only from the main thread: from receive, or from the tick posted on the main looper.
 */
class ContentRemoteController(
    private val activity: Activity,
    private val snapshot: () -> JSONObject,
    private val execute: (JSONObject) -> JSONObject,
) {
    /**
     * Main-looper handler used both for onMain hops from OkHttp threads and for the
     * once-per-second tick loop.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var client: OkHttpClient? = null
    private var socket: WebSocket? = null
    private var dialog: AlertDialog? = null
    private var statusView: TextView? = null
    private var codeView: TextView? = null
    private var qrView: ImageView? = null
    private var qrBitmap: Bitmap? = null
    /**
     * Code already encoded into qrBitmap, so render skips rebuilding the same QR image on every
     * tick; empty means no bitmap is drawn.
     */
    private var drawnCode = ""
    private var startButton: Button? = null
    private var allowButton: Button? = null
    private var rejectButton: Button? = null
    private var stopButton: Button? = null

    private var running = false
    /**
     * Bumped by both begin and finish, so any callback captured for an earlier socket fails
     * current() and is ignored.
     */
    private var generation = 0L
    private var connected = false
    private var approved = false
    private var receivedSession = false
    private var code = ""
    /**
     * Request id waiting for the user's decision; while non-null, render shows the allow and
     * reject buttons.
     */
    private var pending: String? = null
    /**
     * Wall-clock epoch milliseconds from the server, compared with currentTimeMillis; 0 means not
     * yet known and disables that check.
     */
    private var expiresAt = 0L
    /**
     * Deadlines below use elapsedRealtime, which is unaffected by changes to the device clock.
     */
    private var lifetime = 0L
    private var helloDeadline = 0L
    private var approvalDeadline = 0L
    private var acknowledgementDeadline = 0L
    private var nextSnapshot = 0L
    private var status = "Начните сеанс, чтобы получить QR-код."
    /**
     * Command ids already executed in this session; a repeated id or more than 2048 distinct ids
     * makes receive fail and ends access.
     */
    private val seen = linkedSetOf<String>()

    val isRunning: Boolean get() = running

    private fun onMain(action: () -> Unit) {
        // Runs the action immediately when already on the main thread, otherwise posts it, so UI
        // and session state are only touched there.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    // A callback belongs to the current session only while its generation still matches.
    private fun current(expected: Long) = running && expected == generation

    /**
     * Converts dp to pixels, truncating; with density 2.0, dp(52) gives 104.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float = 17f) = TextView(activity).apply {
        text = value
        textSize = size
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun button(value: String, action: () -> Unit) = Button(activity).apply {
        text = value
        isAllCaps = false
        minHeight = dp(52)
        setOnClickListener { action() }
    }

    /**
     * Reuses a visible dialog by re-rendering it; otherwise builds a new view tree whose widgets
     * are stored in fields so render can update them later.
     */
    fun show() = onMain {
        // Building an AlertDialog on a finishing or destroyed activity would fail, so the call
        // does nothing then.
        if (activity.isFinishing || activity.isDestroyed) return@onMain
        dialog?.let {
            if (it.isShowing) {
                render()
                return@onMain
            }
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(8), dp(22), dp(14))
        }
        layout.addView(
            label(
                "Телефон или компьютер сможет выбирать сохранённые фото, видео и плейлисты в ВЕДРО и управлять их показом. Экран других приложений и управление телевизором недоступны. Доступ — до 20 минут и только после вашего подтверждения.",
                16f
            )
        )
        statusView = label(status).also(layout::addView)
        startButton = button("Начать доступ к контенту") { begin() }.also(layout::addView)
        qrView = ImageView(activity).apply {
            contentDescription = "QR-код управления контентом ВЕДРО"
            visibility = View.GONE
        }.also {
            layout.addView(
                it,
                LinearLayout.LayoutParams(dp(220), dp(220)).apply { gravity = Gravity.CENTER_HORIZONTAL }
            )
        }
        codeView = label("", 25f).apply { gravity = Gravity.CENTER }.also(layout::addView)
        // If controllerUrl throws, the fallback text is shown instead of an address.
        layout.addView(
            label(
                runCatching { ContentRemoteProtocol.controllerUrl("https://relay.example", false) }
                    .getOrDefault("Адрес сервера недоступен"),
                14f
            )
        )
        allowButton = button("Разрешить этому оператору контент ВЕДРО") { approve(true) }
            .also(layout::addView)
        rejectButton = button("Отклонить запрос") { approve(false) }.also(layout::addView)
        stopButton = button("Завершить доступ") {
            finish("Удалённый доступ завершён. Показ контента на ТВ продолжается.")
        }.also(layout::addView)

        val scroller = ScrollView(activity).apply { addView(layout) }
        dialog = AlertDialog.Builder(activity)
            .setTitle("Контент ВЕДРО через интернет")
            .setView(scroller)
            .setNegativeButton("Скрыть окно", null)
            .create()
            .also {
                // Hiding the dialog does not end the session; the tick keeps running, and with
                // these fields null, render's safe calls simply update no widgets.
                it.setOnDismissListener {
                    clearQr()
                    statusView = null
                    codeView = null
                    qrView = null
                    startButton = null
                    allowButton = null
                    rejectButton = null
                    stopButton = null
                    dialog = null
                }
                showThemed(it)
            }
        render()
    }

    private fun begin() {
        // Repeated taps while a session runs are ignored; if the endpoint cannot be built, running
        // stays false and only the status changes.
        if (running) return
        val endpoint = runCatching {
            ContentRemoteProtocol.endpoint("https://relay.example", false)
        }.getOrElse {
            status = "Не удалось определить защищённый адрес сервера."
            render()
            return
        }
        // New generation first, so callbacks from any earlier socket stop matching before this
        // socket can deliver anything.
        generation += 1
        val expected = generation
        running = true
        connected = false
        approved = false
        receivedSession = false
        pending = null
        code = ""
        expiresAt = 0L
        seen.clear()
        // Hard cap of 20 minutes from start, regardless of any server expiry.
        lifetime = SystemClock.elapsedRealtime() + ContentRemoteProtocol.SESSION_MILLIS
        // The server's session message must arrive within 12 seconds, or the tick ends the
        // attempt.
        helloDeadline = SystemClock.elapsedRealtime() + 12_000
        status = "Получаем код подключения…"
        render()

        // A read timeout of 0 disables idle read timeouts for this long-lived socket, pings every
        // 20 seconds keep it alive, and redirects are refused so the connection stays on the
        // configured endpoint.
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        client = okHttp
        // Rate counters are only touched in onMessage(text), on OkHttp's reader thread, before any
        // hop to the main thread.
        var rateStart = SystemClock.elapsedRealtime()
        var rateCount = 0
        try {
            socket = okHttp.newWebSocket(
                Request.Builder().url(endpoint).build(),
                object : WebSocketListener() {
                    // Once open, the host identifies itself with a type "host" message; a socket
                    // that opened after its session ended is cancelled instead.
                    override fun onOpen(webSocket: WebSocket, response: Response) = onMain {
                        if (current(expected)) {
                            send(JSONObject().put("type", "host"))
                        } else {
                            webSocket.cancel()
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // At most 20 text messages per second, each no larger than 4 KiB.
                        val now = SystemClock.elapsedRealtime()
                        // Fixed one-second windows: if 21 messages arrive within 1000 ms of
                        // rateStart, the 21st pushes rateCount to 21 and ends the session.
                        if (now - rateStart >= 1_000L) {
                            rateStart = now
                            rateCount = 0
                        }
                        rateCount += 1
                        // The limit is measured in UTF-8 bytes, not characters, so multi-byte text
                        // reaches MAX_INCOMING sooner.
                        val oversized = text.toByteArray(Charsets.UTF_8).size > ContentRemoteProtocol.MAX_INCOMING
                        if (rateCount > 20 || oversized) {
                            onMain {
                                if (current(expected)) {
                                    finish("Сервер прислал недопустимые данные.")
                                }
                            }
                            return
                        }
                        onMain {
                            if (!current(expected)) return@onMain
                            try {
                                // Malformed JSON, a failed require or a throwing helper inside
                                // receive all land in the catch and end the session.
                                receive(JSONObject(text))
                            } catch (e: Exception) {
                                finish("Сервер прислал недопустимые данные. Доступ закрыт.")
                            }
                        }
                    }

                    // Only text frames are part of the protocol; any binary frame ends the
                    // session.
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMain {
                        if (current(expected)) finish(
                            "Недопустимый формат данных. Доступ закрыт."
                        )
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                        onMain {
                            if (current(expected)) finish(
                                RemoteProtocol.connectionFailureMessage(t, response?.code)
                            )
                        }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = onMain {
                        if (current(expected)) finish("Соединение завершено. Для нового доступа создайте новый QR.")
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onMain {
                        if (current(expected)) finish("Соединение завершено. Для нового доступа создайте новый QR.")
                    }
                }
            )
            // Removing first keeps a single tick loop even if an earlier one was still queued.
            handler.removeCallbacks(tick)
            handler.post(tick)
        } catch (e: Exception) {
            // Setup errors end the session through finish, which also shuts down the client
            // created above.
            finish("Не удалось подключиться к серверу. Проверьте интернет.")
        }
    }

    /**
     * Every check uses require or requireNotNull, so any unexpected message throws an
     * IllegalArgumentException that the text listener turns into finish.
     */
    private fun receive(message: JSONObject) {
        // Messages arriving after the local 20-minute cap or after the server expiry are rejected
        // even before the tick notices.
        require(
            SystemClock.elapsedRealtime() < lifetime &&
                (expiresAt == 0L || System.currentTimeMillis() < expiresAt)
        )
        when (message.optString("type")) {
            "session" -> {
                // Only one session message is accepted per socket; it must carry exactly the
                // allowed keys and a code accepted by ContentRemoteProtocol.code.
                require(!receivedSession)
                require(
                    ContentRemoteProtocol.keys(
                        message,
                        setOf("type", "code", "expiresAt")
                    ) && ContentRemoteProtocol.code(message.opt("code"))
                )
                // A null result from expiry makes requireNotNull throw, ending the session.
                expiresAt = requireNotNull(
                    ContentRemoteProtocol.expiry(
                        message.opt("expiresAt"),
                        System.currentTimeMillis()
                    )
                )
                receivedSession = true
                code = message.getString("code")
                status =
                    "Отсканируйте QR телефоном. Затем подтвердите своего оператора здесь."
                render()
            }
            "request" -> {
                require(
                    receivedSession &&
                        !approved &&
                        !connected &&
                        pending == null &&
                        ContentRemoteProtocol.keys(message, setOf("type", "requestId")) &&
                        ContentRemoteProtocol.commandId(message.opt("requestId"))
                )
                // Clearing the code makes render remove the QR, so it can no longer be scanned
                // while a request is pending.
                code = ""
                pending = message.getString("requestId")
                // The user has 60 seconds to answer; both approve and the tick enforce this.
                approvalDeadline = SystemClock.elapsedRealtime() + 60_000
                status =
                    "Оператор просит доступ к списку и показу контента ВЕДРО. Разрешить своему оператору?"
                // Reopens the dialog if it was hidden, so the user sees the request.
                show()
                render()
            }
            "connected" -> {
                require(
                    approved &&
                        !connected &&
                        pending == null &&
                        ContentRemoteProtocol.keys(message, setOf("type", "expiresAt"))
                )
                val sessionDeadline = requireNotNull(
                    ContentRemoteProtocol.expiry(
                        message.opt("expiresAt"),
                        System.currentTimeMillis()
                    )
                )
                // The connected expiry may only shorten access: session expiry 1,000,000 and
                // connected 900,000 is accepted; 1,100,000 fails.
                require(sessionDeadline <= expiresAt)
                expiresAt = sessionDeadline
                connected = true
                status =
                    "Оператор управляет контентом ВЕДРО. Можно скрыть это окно; доступ прекратится по кнопке или через 20 минут."
                publish()
                render()
            }
            "command" -> {
                require(
                    approved &&
                        connected &&
                        ContentRemoteProtocol.keys(message, setOf("type", "id", "command")) &&
                        ContentRemoteProtocol.commandId(message.opt("id"))
                )
                val id = message.getString("id")
                val command = message.getJSONObject("command")
                // seen.add returns false for a repeated id, so a replayed command is rejected
                // rather than run twice.
                require(
                    ContentRemoteProtocol.command(command) &&
                        seen.size < 2_048 &&
                        seen.add(id)
                )
                // Refresh does not call execute; the publish below sends the fresh listing. Any
                // exception from execute becomes a failure result instead of ending the session.
                val operatorResult = try {
                    if (command.getString("action") == "refresh") {
                        JSONObject().put("ok", true).put("message", "Список обновлён")
                    } else {
                        execute(command)
                    }
                } catch (e: Exception) {
                    JSONObject().put("ok", false)
                        .put("message", "Не удалось выполнить команду на ТВ")
                }
                send(ContentRemoteProtocol.result(id, operatorResult))
                // send may have called finish if the socket was overloaded or closed, so publish
                // is only attempted while still running.
                if (running) publish()
                render()
            }
            "ended" -> {
                require(
                    ContentRemoteProtocol.keys(message, setOf("type", "reason")) &&
                        ContentRemoteProtocol.text(message.opt("reason"), 256)
                )
                val reason = message.optString("reason")
                finish(
                    when (reason) {
                        "rejected" -> "Подключение отклонено."
                        "approval_timeout" -> "Время подтверждения истекло. Создайте новый QR."
                        "expired" -> "Время доступа истекло. Создайте новый QR."
                        "command_timeout" -> "Подтверждение команды задержалось. Доступ завершён; проверьте показ на ТВ."
                        else -> "Доступ завершён. Для нового подключения создайте новый QR."
                    }
                )
                render()
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Invoked by the allow and reject buttons; a second tap finds pending already null and
     * returns.
     */
    private fun approve(allow: Boolean) {
        val requestId = pending ?: return
        // A late answer ends the session instead of being sent.
        if (!running || SystemClock.elapsedRealtime() >= approvalDeadline) {
            finish("Время подтверждения истекло.")
            return
        }
        pending = null
        approved = allow
        // After approving, the server's connected message must arrive within 10 seconds.
        acknowledgementDeadline = SystemClock.elapsedRealtime() + 10_000
        send(
            JSONObject()
                .put("type", "approve")
                .put("requestId", requestId)
                .put("allow", allow)
        )
        if (!allow) {
            finish("Оператору отказано в доступе.")
        } else {
            status = "Подтверждаем подключение…"
            render()
        }
    }

    /**
     * Sends the current listing and schedules the next one 2 seconds later; the tick calls it
     * again when nextSnapshot passes.
     */
    private fun publish() {
        if (!running || !approved || !connected) return
        try {
            send(
                JSONObject()
                    .put("type", "state")
                    .put("state", ContentRemoteProtocol.state(snapshot()))
            )
        } catch (e: Exception) {
            // A failure in snapshot or state ends access rather than sending partial data.
            finish("Не удалось получить безопасный список контента. Доступ закрыт.")
        }
        nextSnapshot = SystemClock.elapsedRealtime() + 2_000
    }

    /**
     * Returns false without finishing when there is no socket; otherwise any refusal ends the
     * session.
     */
    private fun send(value: JSONObject): Boolean {
        val connection = socket ?: return false
        val text = value.toString()
        // Refuses oversized payloads and a backlog above 128 KiB of queued bytes; connection.send
        // returns false when OkHttp cannot enqueue.
        val sent = running &&
            text.toByteArray(Charsets.UTF_8).size <= ContentRemoteProtocol.MAX_JSON &&
            connection.queueSize() <= 128 * 1024 &&
            connection.send(text)
        if (!sent) finish("Соединение перегружено или закрыто. Начните новый сеанс.")
        return sent
    }

    /**
     * Runs every second while a session is active, checking deadlines and refreshing the on-screen
     * status.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            // The local cap uses the monotonic clock; the server expiry is wall-clock epoch time,
            // so it is compared with currentTimeMillis.
            val expired =
                now >= lifetime || (expiresAt > 0L && System.currentTimeMillis() >= expiresAt)
            // Only the first matching case runs, so an expiry wins over every other timeout in the
            // same tick.
            when {
                expired -> finish("Время доступа истекло. Для нового подключения создайте новый QR.")
                !receivedSession && now >= helloDeadline -> finish("Сервер не ответил. Проверьте интернет и начните новый сеанс.")
                pending != null && now >= approvalDeadline -> finish("Время подтверждения оператора истекло.")
                approved && !connected && now >= acknowledgementDeadline -> finish("Сервер не подтвердил подключение. Начните новый сеанс.")
                connected && now >= nextSnapshot -> publish()
            }
            render()
            // The loop reschedules itself only while running, so finish stops it together with
            // removeCallbacks.
            if (running) handler.postDelayed(this, 1_000)
        }
    }

    /**
     * Resets session state and bumps the generation so this socket's later callbacks are ignored,
     * then leaves message as the status.
     */
    private fun finish(message: String) {
        running = false
        generation += 1
        connected = false
        approved = false
        receivedSession = false
        code = ""
        pending = null
        seen.clear()
        handler.removeCallbacks(tick)
        // Clearing socket first makes any later send() a no-op returning false instead of
        // recursing into finish.
        val active = socket
        socket = null
        runCatching {
            active?.send(JSONObject().put("type", "stop").toString())
            // close returns false when the socket is already closing or closed, in which case it
            // is cancelled outright; runCatching keeps teardown errors from escaping.
            if (active?.close(1000, "Stopped") == false) active.cancel()
        }
        // Drops pooled connections and stops the dispatcher threads of this session's client.
        client?.connectionPool?.evictAll()
        client?.dispatcher?.executorService?.shutdown()
        client = null
        status = message
        render()
    }

    /**
     * Public teardown: ends any session, dismisses the dialog (whose listener clears the view
     * fields) and frees the QR bitmap.
     */
    fun close() = onMain {
        finish("Доступ завершён.")
        dialog?.dismiss()
        clearQr()
    }

    /**
     * Reapplies all state to whichever widgets currently exist; called after each state change and
     * on every tick.
     */
    private fun render() {
        statusView?.text = status
        // Groups the code in fours for reading: "ABCD1234" is shown as "ABCD 1234".
        codeView?.text = code.takeIf(String::isNotBlank)?.chunked(4)?.joinToString(" ").orEmpty()
        startButton?.isEnabled = !running
        stopButton?.isEnabled = running
        allowButton?.visibility = if (pending == null) View.GONE else View.VISIBLE
        rejectButton?.visibility = if (pending == null) View.GONE else View.VISIBLE
        if (code.isBlank()) {
            clearQr()
            return
        }
        // With the dialog hidden, or the same code already drawn, no new bitmap is built.
        if (qrView == null || drawnCode == code) return
        clearQr()
        val bitmap = runCatching {
            val url = "${ContentRemoteProtocol.controllerUrl(
                "https://relay.example",
                false
            )}#code=$code"
            // QR drawn at 440×440 pixels with a 4-module quiet zone, and the code is placed in the
            // URL fragment after "#code=".
            val size = 440
            val matrix = QRCodeWriter().encode(
                url,
                BarcodeFormat.QR_CODE,
                size,
                size,
                mapOf(EncodeHintType.MARGIN to 4)
            )
            // Pixels are row-major: index 441 maps to x = 1, y = 1 when size is 440.
            val pixels = IntArray(size * size) { index ->
                val x = index % size
                val y = index / size
                if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }.getOrNull() ?: return
        qrBitmap = bitmap
        drawnCode = code
        qrView?.setImageBitmap(bitmap)
        qrView?.visibility = View.VISIBLE
    }

    /**
     * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
     * bitmap.
     */
    private fun clearQr() {
        qrView?.setImageDrawable(null)
        qrView?.visibility = View.GONE
        qrBitmap?.recycle()
        qrBitmap = null
        drawnCode = ""
    }
}
