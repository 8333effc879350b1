// Stand-in for a paired TV, a device that can't be had here. It serves TvLink's protocol over TLS
// on 127.0.0.1:48733 with a self-signed certificate of its own (its fingerprint is the SavedDevice
// id a phone uses): the phone's signed handshake, then status (3), the library (14) and content
// commands (15), run on the app's ContentLibrary and player stand-in.
package stubs

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import ru.braririo.screen.BuildConfig
import ru.braririo.screen.ContentLibrary
import ru.braririo.screen.ContentPlayer
import ru.braririo.screen.ContentWire
import ru.braririo.screen.DeviceAuth
import ru.braririo.screen.LocalTls

internal class TvStandIn(context: Context, private val name: String = "Телевизор", private val versionCode: Int = BuildConfig.VERSION_CODE) : Closeable {
    private val certificate = HeldCertificate.Builder().commonName("tv").build()
    val fingerprint = LocalTls.fingerprint(certificate.certificate)
    val player = ContentPlayer(ContentLibrary(context))
    /** The phones this TV has accepted, by their public keys. */
    private val accepted = HashSet<String>()
    private val server: ServerSocket = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        .sslContext().serverSocketFactory.createServerSocket(48733, 8, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true, name = "tv-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use(::serve) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.inputStream))
        val output = DataOutputStream(BufferedOutputStream(socket.outputStream))
        check(input.readInt() == 0x56444331)
        val mode = input.readInt()
        val phone = input.readUTF()
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
        output.write(nonce)
        output.flush()
        val encoded = ByteArray(input.readInt()).also(input::readFully)
        val signature = ByteArray(input.readInt()).also(input::readFully)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))
        val valid = Signature.getInstance(DeviceAuth.algorithm(key)).run {
            initVerify(key)
            update(DeviceAuth.transcript(nonce, fingerprint, phone))
            runCatching { verify(signature) }.getOrDefault(false)
        }
        val id = Base64.getEncoder().encodeToString(encoded)
        val remembered = synchronized(accepted) { id in accepted }
        // Mode 3 asks for a phone this TV has accepted before.
        val allowed = valid && (mode != 3 || remembered)
        output.writeBoolean(allowed)
        output.flush()
        if (!allowed) return
        synchronized(accepted) { accepted += id }
        output.writeBoolean(remembered)
        output.writeUTF(name)
        output.flush()
        while (true) {
            when (input.readInt()) {
                3 -> output.writeUTF(JSONObject().put("name", name).put("versionCode", versionCode).toString())
                14 -> ContentWire.writeJson(output, player.snapshot())
                15 -> ContentWire.writeJson(output, player.execute(ContentWire.readJson(input)))
                else -> return
            }
            output.flush()
        }
    }

    override fun close() = server.close()
}
