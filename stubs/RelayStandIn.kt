// Stand-in for the internet relay, a server that can't be had here. It listens on 127.0.0.1:443
// over TLS with a certificate of its own, written to the trust store that javax.net.ssl.trustStore
// names, and does the relaying for real: on /device-relay and /content-relay it pairs one TV
// ("host") with one controller ("join" with the TV's code), asks the TV, then passes every
// message between the two until either side ends.
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.json.JSONObject

class RelayStandIn : Closeable {
    private class Session(val path: String, val host: WebSocket, val expiresAt: Long) {
        var controller: WebSocket? = null
        var requestId: String? = null
        var connected = false
    }

    /** Moves the expiry that "connected" announces, so a test can play a relay that breaks the rule. */
    @Volatile var connectedExpiryShift = 0L
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val sessions = HashMap<String, Session>()
    private val peers = HashMap<WebSocket, Session>()

    init {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("relay.example")
            .addSubjectAlternativeName("remote.bridge.example")
            .build()
        val trust = File(System.getProperty("javax.net.ssl.trustStore"))
        trust.parentFile.mkdirs()
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("relay", certificate.certificate) }
        trust.outputStream().use { store.store(it, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()) }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/device-relay", "/content-relay" -> MockResponse().withWebSocketUpgrade(Peer(request.path!!))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    private fun random(alphabet: String, length: Int) = String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    /** The side that ended the session is closed; the other hears "ended" first, "stopped" if it was told. */
    private fun end(session: Session, from: WebSocket, reason: String) {
        sessions.values.remove(session)
        listOfNotNull(session.host, session.controller).forEach { socket ->
            peers.remove(socket)
            if (socket != from) socket.send(JSONObject().put("type", "ended").put("reason", reason).toString())
            socket.close(1000, null)
        }
    }

    private fun reject(socket: WebSocket) {
        socket.send(JSONObject().put("type", "ended").put("reason", "rejected").toString())
        socket.close(1000, "rejected")
    }

    private inner class Peer(private val path: String) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(this@RelayStandIn) {
            val session = peers[webSocket]
            val message = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            when {
                session == null -> when (message.optString("type")) {
                    "host" -> {
                        val code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 12)
                        val created = Session(path, webSocket, System.currentTimeMillis() + 20 * 60_000L)
                        sessions[code] = created
                        peers[webSocket] = created
                        webSocket.send(JSONObject().put("type", "session").put("code", code).put("expiresAt", created.expiresAt).toString())
                    }
                    "join" -> {
                        val joined = sessions[message.optString("code")]?.takeIf { it.path == path && it.controller == null }
                            ?: return reject(webSocket)
                        joined.controller = webSocket
                        joined.requestId = random("abcdefghijklmnopqrstuvwxyz0123456789", 16)
                        peers[webSocket] = joined
                        joined.host.send(JSONObject().put("type", "request").put("requestId", joined.requestId).toString())
                    }
                    else -> reject(webSocket)
                }
                webSocket == session.host && message.optString("type") == "stop" -> end(session, webSocket, "stopped")
                session.connected -> (if (webSocket == session.host) session.controller else session.host)?.send(text)
                webSocket == session.host && message.optString("type") == "approve" &&
                    message.optString("requestId") == session.requestId -> {
                    val controller = session.controller ?: return
                    if (message.optBoolean("allow")) {
                        session.connected = true
                        session.host.send(JSONObject().put("type", "connected").put("expiresAt", session.expiresAt + connectedExpiryShift).toString())
                        controller.send(JSONObject().put("type", "connected").toString())
                    } else {
                        peers.remove(controller)
                        session.controller = null
                        reject(controller)
                    }
                }
            }
        } }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { synchronized(this@RelayStandIn) {
            val session = peers[webSocket]?.takeIf { it.connected } ?: return
            (if (webSocket == session.host) session.controller else session.host)?.send(bytes)
        } }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)

        private fun closed(webSocket: WebSocket) { synchronized(this@RelayStandIn) {
            peers[webSocket]?.let { end(it, webSocket, "disconnected") }
            webSocket.close(1000, null)
        } }
    }

    override fun close() = server.shutdown()
}
