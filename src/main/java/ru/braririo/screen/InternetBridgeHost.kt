/*
 * Bridges loopback TCP services to a WebSocket relay: begin opens the socket and sends a "host"
 * hello, and receive then walks one run through a session code, an approval request that the UI
 * answers with approve, and a "connected" message. After that, "open", "flow" and "close" messages
 * and binary frames drive up to four Channel objects, each tying one relay id to a TCP socket on
 * 127.0.0.1. Shared fields sit under lock, and each run is stamped with generation. Every
 * callback, thread and posted task checks current(expected), so once finish bumps the generation,
 * all work from that run becomes a no-op. State snapshots reach onState on the main looper through
 * emit, and size, rate, queue and time limits end the run when they are exceeded.
 */
package ru.braririo.screen

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import ru.braririo.screen.remote.RemoteProtocol

/**
 * onState receives state snapshots on the main thread. onRequest receives a request id on the main
 * thread, and the UI answers it through approve.
 */
class InternetBridgeHost(
    private val onState: (InternetBridgeState) -> Unit,
    private val onRequest: (String) -> Unit,
) {
    /**
     * Main-looper handler that runs every onState and onRequest delivery as well as the
     * once-per-second ticker.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var state = InternetBridgeState("idle", "\u041d\u0430\u0447\u043d\u0438\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u043e\u0434 \u0434\u043b\u044f \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430.")
    @Volatile private var running = false
    /**
     * Incremented by begin and by finish. Each run captures the value begin produces as expected,
     * and callbacks holding an older value see current(expected) return false.
     */
    @Volatile private var generation = 0L
    @Volatile private var connected = false
    @Volatile private var approved = false
    @Volatile private var receivedSession = false
    @Volatile private var pending: String? = null
    /**
     * Elapsed-realtime deadline for the current phase, enforced by the ticker only while not
     * connected. It is 12 s after begin, Long.MAX_VALUE once a session arrives, 60 s after a
     * request and 12 s after approve.
     */
    @Volatile private var phaseDeadline = 0L
    /**
     * Wall-clock expiry in epoch milliseconds taken from the server. It is 0 until a "session"
     * message arrives, and 0 means no expiry check is applied.
     */
    @Volatile private var expiresAt = 0L
    /**
     * Absolute elapsed-realtime cap for the run, set by begin to 20 minutes ahead.
     */
    @Volatile private var lifetime = 0L
    @Volatile private var socket: WebSocket? = null
    /**
     * Serialises send and sendBytes, so that a queue-size check and the send that follows it
     * cannot interleave with another sender.
     */
    private val sendLock = Any()
    private var client: OkHttpClient? = null
    /**
     * Open channels by id, guarded by lock. seen holds every id opened in this run, so ids cannot
     * be reused and flow, close and frame messages for unknown ids are rejected.
     */
    private val channels = HashMap<String, Channel>()
    private val seen = HashSet<String>()
    private var ticker: Runnable? = null

    val isRunning: Boolean get() = running
    fun currentState(): InternetBridgeState = synchronized(lock) { state }
    /**
     * True only while a run is active and expected is the generation that run was started with.
     */
    private fun current(expected: Long) = running && generation == expected
    /**
     * Takes the snapshot now but delivers it on the main thread only if the generation is
     * unchanged at delivery. finish calls this after bumping the generation, so the default
     * argument reads the new value and the "ended" state still gets through.
     */
    private fun emit(expected: Long = generation) {
        val snapshot = currentState()
        handler.post { if (expected == generation) onState(snapshot) }
    }

    /**
     * Replaces the state and notifies only if the run identified by expected is still current.
     * Otherwise it does nothing.
     */
    private fun update(expected: Long, phase: String, message: String, code: String = "") {
        synchronized(lock) {
            if (!current(expected)) return
            state = InternetBridgeState(phase, message, code, expiresAt)
        }
        emit(expected)
    }

    /**
     * Does nothing if a run is already active. Otherwise it resets the per-run flags under lock
     * and returns the new generation, which every closure below captures as expected.
     */
    fun begin() {
        val expected = synchronized(lock) {
            if (running) return
            generation += 1
            running = true
            connected = false; approved = false; receivedSession = false; pending = null
            expiresAt = 0; seen.clear()
            lifetime = SystemClock.elapsedRealtime() + 1_200_000L
            phaseDeadline = SystemClock.elapsedRealtime() + 12_000
            state = InternetBridgeState("connecting", "\u041f\u043e\u043b\u0443\u0447\u0430\u0435\u043c \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 \u043a\u043e\u0434 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f\u2026")
            generation
        }
        emit(expected)
        // A read timeout of 0 disables it, because the relay can stay idle for long periods. Pings
        // every 20 s keep the link alive, and redirects are refused.
        val nextClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
        synchronized(lock) { client = nextClient }

        // Counters for a one-second window shared by both onMessage overloads. rate resets them
        // once a second has passed since windowStart and returns false when the window exceeds 64
        // MiB, 80 text messages or 2,048 binary frames. For example, the 81st text message in the
        // same second fails.
        var windowStart = SystemClock.elapsedRealtime()
        var messages = 0; var frames = 0; var bytes = 0L
        fun rate(size: Int, binary: Boolean): Boolean {
            val now = SystemClock.elapsedRealtime()
            if (now - windowStart >= 1_000) { windowStart = now; messages = 0; frames = 0; bytes = 0L }
            bytes += size
            if (binary) frames++ else messages++
            return bytes <= 67_108_864L &&
                messages <= 80 &&
                frames <= 2_048
        }

        try {
            // newWebSocket returns at once, and the listener methods run later on OkHttp threads.
            // Each of them first checks current(expected).
            val newSocket = nextClient.newWebSocket(Request.Builder().url("wss://remote.bridge.example/device-relay").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // An open that arrives after finish or a newer begin cancels the socket
                        // instead of announcing this host.
                        if (!current(expected)) { webSocket.cancel(); return }
                        if (!webSocket.send(JSONObject().put("type", "host").toString())) finish("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435.", expected)
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (!current(expected)) return
                        // A string longer than 4,096 chars encodes to more than 4,096 UTF-8 bytes,
                        // so encoding is skipped and the value 4,097 forces rejection.
                        val size = if (text.length > 4_096) 4_097 else text.toByteArray(Charsets.UTF_8).size
                        if (size > 4_096 || !rate(size, false)) {
                            finish("\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u0438\u0441\u043b\u0430\u043b \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435. \u0414\u043e\u0441\u0442\u0443\u043f \u0437\u0430\u043a\u0440\u044b\u0442.", expected); return
                        }
                        // Any JSON parse error or failed require inside receive throws, and every
                        // throw ends the whole run.
                        try { receive(JSONObject(text), expected) } catch (_: Exception) {
                            finish("\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u0438\u0441\u043b\u0430\u043b \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435. \u0414\u043e\u0441\u0442\u0443\u043f \u0437\u0430\u043a\u0440\u044b\u0442.", expected)
                        }
                    }
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        if (!current(expected)) return
                        // A frame needs the 16-byte id header plus at least 1 payload byte. Its
                        // size must stay at or under 65,552, so the payload is at most 65,536
                        // bytes, which matches the 1..65,536 range Channel.accept requires.
                        if (bytes.size < 17 ||
                            bytes.size >= 65_553 ||
                            !rate(bytes.size, true)
                        ) {
                            finish("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d\u043e. \u0414\u043e\u0441\u0442\u0443\u043f \u0437\u0430\u043a\u0440\u044b\u0442.", expected); return
                        }
                        try { receive(bytes.toByteArray(), expected) } catch (_: Exception) {
                            finish("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u043f\u043e\u0442\u043e\u043a. \u0414\u043e\u0441\u0442\u0443\u043f \u0437\u0430\u043a\u0440\u044b\u0442.", expected)
                        }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        if (current(expected)) finish(RemoteProtocol.connectionFailureMessage(t, response?.code), expected)
                    }
                    // A close started by the server ends the run just as a completed close or a
                    // failure does.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        if (current(expected)) finish("\u0421\u0432\u044f\u0437\u044c \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u043e\u043c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434 \u0434\u043b\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f.", expected)
                    }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        if (current(expected)) finish("\u0421\u0432\u044f\u0437\u044c \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u043e\u043c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434 \u0434\u043b\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f.", expected)
                    }
                })
            // If finish ran while the socket was being created, the new socket is cancelled rather
            // than stored, so a stale run cannot keep a live connection.
            synchronized(lock) { if (current(expected)) socket = newSocket else newSocket.cancel() }
            // Runs on the main thread about once a second. It checks the 20-minute lifetime and
            // the server expiry at every phase, and the phase deadline only until connected is
            // set.
            val runTicker = object : Runnable {
                override fun run() {
                    if (!current(expected)) return
                    val now = SystemClock.elapsedRealtime()
                    val expired = synchronized(lock) {
                        now >= lifetime || (expiresAt > 0 && System.currentTimeMillis() >= expiresAt)
                    }
                    if (expired) { finish("\u0412\u0440\u0435\u043c\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u0438\u0441\u0442\u0435\u043a\u043b\u043e. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434 \u043d\u0430 \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440\u0435.", expected); return }
                    val timedOut = synchronized(lock) { !connected && now >= phaseDeadline }
                    if (timedOut) { finish("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e \u0432\u043e\u0432\u0440\u0435\u043c\u044f. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434.", expected); return }
                    handler.postDelayed(this, 1_000)
                }
            }
            // Stored so that finish can remove pending callbacks of this ticker.
            synchronized(lock) { ticker = runTicker }
            handler.post(runTicker)
        } catch (_: Exception) {
            finish("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442.", expected)
        }
    }

    /**
     * Each message type requires the exact key set and the phase flags it belongs to. A failed
     * require throws IllegalArgumentException, which onMessage turns into finish. Unknown types
     * throw as well.
     */
    private fun receive(message: JSONObject, expected: Long) {
        if (!current(expected)) return
        val now = SystemClock.elapsedRealtime()
        // Checked on every message, so data arriving after the lifetime or the server expiry ends
        // the run even between ticker runs.
        require(now < lifetime && (expiresAt == 0L || System.currentTimeMillis() < expiresAt))
        when (message.optString("type")) {
            "session" -> {
                synchronized(lock) {
                    // Only one "session" message is accepted per run, and a second one ends it.
                    require(current(expected) && !receivedSession)
                    require(InternetBridgeProtocol.keys(message, setOf("type", "code", "expiresAt")) &&
                        InternetBridgeProtocol.code(message.opt("code"))
                    )
                    // The expiry is parsed against the current wall clock by
                    // InternetBridgeProtocol.expiry, and a null result fails requireNotNull.
                    val nextExpiry = requireNotNull(InternetBridgeProtocol.expiry(message.opt("expiresAt"), System.currentTimeMillis()))
                    expiresAt = nextExpiry
                    receivedSession = true
                    // While the code is shown, waiting is bounded only by lifetime and expiresAt,
                    // not by a phase deadline.
                    phaseDeadline = Long.MAX_VALUE
                    state = InternetBridgeState("ready", "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u044d\u0442\u043e\u0442 \u043a\u043e\u0434 \u0432 \u0412\u0415\u0414\u0420\u041e \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0435. \u0417\u0430\u0442\u0435\u043c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0441\u0432\u043e\u0439 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440 \u0437\u0434\u0435\u0441\u044c.",
                        message.getString("code"), expiresAt)
                    // Called while holding lock. emit re-enters lock through currentState, which
                    // works because synchronized is reentrant.
                    emit(expected)
                }
            }
            "request" -> {
                val requestId = synchronized(lock) {
                    // A request is accepted only after a session, before any approval, and while
                    // no other request is pending, so at most one prompt is outstanding.
                    require(current(expected) && receivedSession && !approved && !connected && pending == null)
                    require(InternetBridgeProtocol.keys(message, setOf("type", "requestId")) &&
                        InternetBridgeProtocol.request(message.opt("requestId"))
                    )
                    message.getString("requestId").also {
                        pending = it
                        // Gives the user 60 s to answer, and approve refuses to act once this
                        // deadline has passed.
                        phaseDeadline = SystemClock.elapsedRealtime() + 60_000
                        state = InternetBridgeState("request", "\u041a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u0444\u0430\u0439\u043b\u043e\u0432, \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u043e\u0432 \u0438 \u043f\u043e\u043a\u0430\u0437\u0430 \u044d\u043a\u0440\u0430\u043d\u0430. \u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0441\u0432\u043e\u0435\u043c\u0443 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0443?", expiresAt = expiresAt)
                    }
                }
                emit(expected)
                // The prompt is posted separately from the state emit and is skipped if the run
                // has ended before it runs.
                handler.post { if (current(expected)) onRequest(requestId) }
            }
            "connected" -> {
                synchronized(lock) {
                    // Requires that approve ran with allow = true, which set approved and cleared
                    // pending.
                    require(current(expected) && approved && !connected && pending == null)
                    require(InternetBridgeProtocol.keys(message, setOf("type", "expiresAt")))
                    val nextExpiry = requireNotNull(InternetBridgeProtocol.expiry(message.opt("expiresAt"), System.currentTimeMillis()))
                    // The expiry confirmed on connection may shorten the session expiry but never
                    // extend it.
                    require(nextExpiry <= expiresAt)
                    expiresAt = nextExpiry
                    connected = true
                }
                update(expected, "connected", "\u041a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d \u0447\u0435\u0440\u0435\u0437 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442. \u0421\u0440\u0430\u0432\u043d\u0438\u0442\u0435 \u0446\u0438\u0444\u0440\u043e\u0432\u044b\u0435 \u043a\u043e\u0434\u044b \u043d\u0430 \u041f\u041a \u0438 \u0422\u0412 \u043f\u0440\u0438 \u043f\u0435\u0440\u0432\u043e\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438. \u0414\u043e\u0441\u0442\u0443\u043f \u043c\u043e\u0436\u043d\u043e \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u0437\u0434\u0435\u0441\u044c.")
            }
            "open" -> {
                // Channels may be opened only after connection and approval. The service string is
                // mapped to a port by InternetBridgeProtocol.port.
                require(connected && approved && InternetBridgeProtocol.keys(message, setOf("type", "id", "service")) &&
                    InternetBridgeProtocol.id(message.opt("id"))
                )
                val service = message.getString("service")
                val port = InternetBridgeProtocol.port(service)
                val id = message.getString("id")
                val channel = synchronized(lock) {
                    // Allows at most 4 live channels and 2,048 ids per run. seen.add returns false
                    // for a repeated id, so reopening an id ends the run.
                    require(current(expected) && channels.size < 4 &&
                        seen.size < 2_048 && seen.add(id)
                    )
                    Channel(id, port, expected).also { channels[id] = it }
                }
                // start returns at once, and the TCP connect runs on its own thread outside lock.
                channel.start()
            }
            "flow" -> {
                require(connected && InternetBridgeProtocol.keys(message, setOf("type", "id", "paused")) &&
                    InternetBridgeProtocol.id(message.opt("id")) && message.opt("paused") is Boolean
                )
                val id = message.getString("id")
                // The id must have been opened in this run. A channel that has already closed and
                // been removed yields null, and the message is then ignored.
                val channel = synchronized(lock) { require(current(expected) && id in seen); channels[id] }
                // Flow control for a channel whose local connect has not finished is rejected.
                require(channel == null || channel.opened)
                channel?.pause(message.getBoolean("paused"))
            }
            "close" -> {
                require(connected && InternetBridgeProtocol.keys(message, setOf("type", "id")) &&
                    InternetBridgeProtocol.id(message.opt("id"))
                )
                val id = message.getString("id")
                // Closes without notify, so a close requested by the relay is not echoed back to
                // it.
                synchronized(lock) { require(current(expected) && id in seen); channels[id] }?.close(false)
            }
            "ended" -> {
                require(InternetBridgeProtocol.keys(message, setOf("type", "reason")) && message.opt("reason") is String)
                val reason = message.optString("reason")
                // Maps the server's reason to a local message, and any reason not listed gets the
                // generic one.
                val finalMessage = when (reason) {
                    "expired" -> "\u0412\u0440\u0435\u043c\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u0438\u0441\u0442\u0435\u043a\u043b\u043e. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434."
                    "rejected" -> "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u043e."
                    "approval_timeout" -> "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e \u0432\u043e\u0432\u0440\u0435\u043c\u044f."
                    "rate_limited", "backpressure" -> "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d\u043e. \u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434."
                    else -> "\u0414\u043e\u0441\u0442\u0443\u043f \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d. \u0414\u043b\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0441\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434."
                }
                finish(finalMessage, expected)
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * The first 16 bytes name the channel. Frames for a channel that has already closed are
     * dropped without ending the run.
     */
    private fun receive(bytes: ByteArray, expected: Long) {
        require(current(expected) && connected && approved)
        // expiresAt is nonzero here, because connected can only be set after a session and its
        // expiry were received.
        require(SystemClock.elapsedRealtime() < lifetime && System.currentTimeMillis() < expiresAt)
        val id = InternetBridgeProtocol.frameId(bytes)
        val channel = synchronized(lock) { require(current(expected) && id in seen); channels[id] } ?: return
        require(channel.opened)
        // Only the payload after the 16-byte header is handed to the channel.
        channel.accept(bytes.copyOfRange(16, bytes.size))
    }

    /**
     * Called by the UI with the id it received through onRequest. It is ignored if the run has
     * ended, the id does not match the pending one, or the 60 s answer window has passed.
     */
    fun approve(requestId: String, allow: Boolean) {
        val expected = generation
        synchronized(lock) {
            if (!current(expected) || pending != requestId ||
                SystemClock.elapsedRealtime() >= phaseDeadline
            ) return
            pending = null; approved = allow
            // After approval, the server's "connected" message must arrive within 12 s or the
            // ticker ends the run.
            phaseDeadline = SystemClock.elapsedRealtime() + 12_000
        }
        if (allow) update(expected, "approving", "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u043c \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026")
        // The answer is sent before finish in a denial, so the relay receives the refusal before
        // the "stop" message.
        send(JSONObject().put("type", "approve").put("requestId", requestId).put("allow", allow), expected)
        if (!allow) finish("\u0412\u044b \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435.", expected)
    }

    /**
     * Ends the run when the encoded text exceeds 4,096 bytes, when queueing it would push OkHttp's
     * outgoing queue past 4 MiB, or when send refuses. It returns false for a run that is no
     * longer current.
     */
    private fun send(value: JSONObject, expected: Long): Boolean = synchronized(sendLock) {
        val current = socket
        if (current == null || !current(expected)) return@synchronized false
        val text = value.toString()
        val ok = text.toByteArray(Charsets.UTF_8).size <= 4_096 &&
            current.queueSize() + text.length <= 4_194_304L && current.send(text)
        if (!ok) finish("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d\u043e \u0438\u043b\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.", expected)
        ok
    }

    /**
     * The binary counterpart of send. InternetBridgeProtocol.frame prefixes the channel id, and
     * the same 4 MiB queue limit applies.
     */
    private fun sendBytes(id: String, bytes: ByteArray, expected: Long): Boolean = synchronized(sendLock) {
        val current = socket
        if (current == null || !current(expected)) return@synchronized false
        val frame = InternetBridgeProtocol.frame(id, bytes)
        val ok = current.queueSize() + frame.size <= 4_194_304L && current.send(frame.toByteString())
        if (!ok) finish("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d\u043e \u0438\u043b\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.", expected)
        ok
    }

    /**
     * Runs at most once per generation. Under lock it clears every flag and takes ownership of the
     * socket, client, ticker and channels, then releases them outside the lock so that channel and
     * socket shutdown never run while lock is held.
     */
    private fun finish(message: String, expected: Long = generation) {
        val allChannels: List<Channel>
        val oldSocket: WebSocket?
        val oldClient: OkHttpClient?
        val oldTicker: Runnable?
        synchronized(lock) {
            // A second call for the same run, or a call for an older run, returns here.
            if (expected != generation || !running) return
            running = false; connected = false; approved = false; pending = null
            // Bumping the generation makes every outstanding callback, loop and posted task from
            // this run stop at its next current(expected) check.
            receivedSession = false; generation += 1; expiresAt = 0
            state = InternetBridgeState("ended", message)
            allChannels = channels.values.toList(); channels.clear(); seen.clear()
            oldSocket = socket; socket = null
            oldClient = client
            client = null
            oldTicker = ticker
            ticker = null
        }
        oldTicker?.let(handler::removeCallbacks)
        // Closes without notify, because the run is no longer current and send would refuse
        // anyway.
        allChannels.forEach { it.close(false) }
        // "stop" goes out before a normal close, which sends what is still queued first; cancel only
        // drops a socket that can no longer close. Failures are ignored because the state is already "ended".
        runCatching {
            oldSocket?.send(JSONObject().put("type", "stop").toString())
            if (oldSocket?.close(1000, "Stopped") == false) oldSocket.cancel()
        }
        // Release the client's pooled connections and threads so they do not outlive a stopped bridge.
        oldClient?.apply { connectionPool.evictAll(); dispatcher.executorService.shutdown() }
        emit()
    }

    /**
     * Public stop that ends the current run. It has no effect if no run is active.
     */
    fun close() = finish("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e.")

    /**
     * Bridges one relay id to a TCP connection on 127.0.0.1. start connects, readLoop forwards
     * local data to the relay as frames, and writeLoop drains relay data from incoming to the
     * local socket. gate guards both pause flags and queuedBytes.
     */
    private inner class Channel(val id: String, val port: Int, val expected: Long) {
        val tcp = Socket()
        val closed = AtomicBoolean(false)
        val gate = Object()
        // Bounded to 2,048 chunks, and queuedBytes separately caps the bytes held at 512 KiB.
        val incoming = LinkedBlockingQueue<ByteArray>(2_048)
        @Volatile var opened = false
        @Volatile var producerPaused = false
        // Pause flag for the relay-to-local direction. It is set when queuedBytes reaches 256 KiB
        // and cleared only when it drops to 128 KiB, so it does not flip on every chunk.
        var receivePaused = false
        var queuedBytes = 0
        // Built with a reader that returns null once the channel is closed and the current
        // receivePaused otherwise, and a sender of "flow" messages. refresh is called only after
        // receivePaused changes.
        private val receiveFlow = InternetFlowDispatch(
            {
                synchronized(gate) {
                    if (closed.get()) null else receivePaused
                }
            },
            { paused ->
                send(JSONObject().put("type", "flow").put("id", id).put("paused", paused), expected)
            },
        )
        // Relay-side flow control for the local-to-relay direction. notifyAll wakes a readLoop
        // waiting on gate so it sees the new value at once.
        fun pause(value: Boolean) = synchronized(gate) { producerPaused = value; gate.notifyAll() }
        fun accept(bytes: ByteArray) {
            val changed = synchronized(gate) {
                if (closed.get()) return
                // Overflow throws, which ends the whole run through onMessage rather than just
                // this channel.
                require(bytes.size in 1..65_536 &&
                    queuedBytes + bytes.size <= 524_288 &&
                    incoming.offer(bytes)
                )
                queuedBytes += bytes.size
                // For example, with 200,000 bytes already queued, a 70,000-byte chunk brings the
                // total to 270,000. That is at least 262,144, so the channel pauses and refresh
                // runs.
                if (!receivePaused && queuedBytes >= 262_144) {
                    receivePaused = true
                    true
                } else {
                    false
                }
            }
            if (changed) receiveFlow.refresh()
        }

        fun start() {
            thread(isDaemon = true, name = "braririo-internet-open") {
                try {
                    tcp.tcpNoDelay = true
                    // Connects with a 3 s timeout, and a failure closes the channel with a notice
                    // to the relay.
                    tcp.connect(InetSocketAddress("127.0.0.1", port), 3_000)
                    // Covers finish or close happening while the connect was blocked.
                    if (!current(expected) || closed.get()) { close(false); return@thread }
                    // Set before "opened" is sent, so flow messages and frames that arrive right
                    // after it pass the opened checks.
                    opened = true
                    if (!send(JSONObject().put("type", "opened").put("id", id), expected)) { close(false); return@thread }
                    // The writer starts only after the relay has been told the channel is open,
                    // and the calling thread becomes the reader.
                    thread(isDaemon = true, name = "braririo-internet-write") { writeLoop() }
                    readLoop()
                } catch (_: Exception) { close(true) }
            }
        }

        private fun readLoop() {
            try {
                val input = tcp.getInputStream(); val buffer = ByteArray(65_536); var nextSend = System.nanoTime()
                while (current(expected) && !closed.get()) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    // Pace reads from the local socket to a fixed byte rate.
                    val delay = nextSend - System.nanoTime()
                    // Thread.sleep takes milliseconds plus a nanosecond remainder, so the delay is
                    // split in two.
                    if (delay > 0) Thread.sleep(delay / 1_000_000, (delay % 1_000_000).toInt())
                    // Limits the stream to 8,388,608 bytes per second. A 65,536-byte read moves
                    // nextSend forward by 1/128 s, which is 7,812,500 ns.
                    nextSend = maxOf(nextSend, System.nanoTime()) +
                        read.toLong() * 1_000_000_000 / 8_388_608
                    // Waits while the relay has paused this channel or the WebSocket queue holds
                    // 512 KiB or more. A null socket counts as full, so the loop then waits until
                    // the current(expected) check fails.
                    while (current(expected) && !closed.get() && (synchronized(gate) {
                            if (producerPaused) gate.wait(100)
                            producerPaused
                        } ||
                            (socket?.queueSize() ?: Long.MAX_VALUE) >= 524_288L)
                    ) Thread.sleep(10)
                    // The buffer is reused by the next read, so each frame gets its own copy.
                    if (!current(expected) || closed.get() || !sendBytes(
                            id,
                            buffer.copyOf(read),
                            expected,
                        )
                    ) break
                }
            } catch (_: Exception) {} finally { close(true) }
        }

        private fun writeLoop() {
            try {
                val output = tcp.getOutputStream()
                while (current(expected) && !closed.get()) {
                    // The poll timeout lets the loop recheck closed and current(expected) every
                    // 200 ms even when no data arrives.
                    val bytes = incoming.poll(200, TimeUnit.MILLISECONDS) ?: continue
                    output.write(bytes); output.flush()
                    val resume = synchronized(gate) {
                        if (closed.get()) break
                        queuedBytes -= bytes.size
                        // Example: at 262,144 queued bytes the channel stays paused until writes
                        // bring the total to 131,072 or less.
                        if (receivePaused && queuedBytes <= 131_072) {
                            receivePaused = false
                            true
                        } else {
                            false
                        }
                    }
                    if (resume) receiveFlow.refresh()
                }
            } catch (_: Exception) {} finally { close(true) }
        }

        // compareAndSet makes close run once even though the reader, the writer, the relay and
        // finish can all call it. Closing tcp unblocks a read or write in progress.
        fun close(notify: Boolean) {
            if (!closed.compareAndSet(false, true)) return
            runCatching { tcp.close() }
            synchronized(gate) {
                incoming.clear()
                queuedBytes = 0
                gate.notifyAll()
            }
            // The identity check removes only this object from the map, never a different channel
            // stored under the same key.
            synchronized(lock) { if (channels[id] === this) channels.remove(id) }
            // The relay is told only when the channel ended from the local side and the run is
            // still current.
            if (notify && current(expected)) send(JSONObject().put("type", "close").put("id", id), expected)
        }
    }
}
