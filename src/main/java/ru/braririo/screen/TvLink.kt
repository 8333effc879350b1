/*
 * Opens a TLS connection to a saved TV on port 48733 and runs a handshake. The phone sends a magic
 * number, a mode and its own name, reads a 32-byte nonce, and answers with its public key and a
 * signature over the nonce, the TV certificate fingerprint and the name. It then reads whether the
 * TV accepted and remembered it, and reads the TV's name, which updates the stored record keyed by
 * that fingerprint. The returned TvLink writes an int request code and reads the reply on one
 * shared stream pair, so requests must not interleave.
 */
package ru.braririo.screen

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import org.json.JSONObject

/** Authenticated same-network session with a paired TV. */
internal class TvLink(
    val socket: SSLSocket,
    val input: DataInputStream,
    val output: DataOutputStream,
    val remembered: Boolean = false
) : Closeable {
    /**
     * Closing the socket also ends both wrapped streams, and any error from close is swallowed.
     */
    override fun close() {
        runCatching { socket.close() }
    }

    fun status(): JSONObject {
        output.writeInt(3)
        output.flush()
        // The reply is one writeUTF string, so the status JSON is limited to what that encoding
        // can carry (65535 bytes).
        return JSONObject(input.readUTF())
    }

    fun library(): JSONObject {
        // Code 14 carries no body, and its reply is framed by ContentWire rather than readUTF.
        output.writeInt(14)
        output.flush()
        return ContentWire.readJson(input)
    }

    fun contentCommand(command: JSONObject): JSONObject {
        output.writeInt(15)
        ContentWire.writeJson(output, command)
        // A single flush after both the code and the body sends the request from the buffer
        // together.
        output.flush()
        return ContentWire.readJson(input)
    }

    companion object {
        fun connect(
            context: Context,
            device: SavedDevice,
            trustedOnly: Boolean = false,
            opened: (SSLSocket) -> Unit = {}
        ): TvLink {
            val socket = LocalTls.connect(device.host, device.id, 48733)
            try {
                // The callback runs before any handshake bytes are sent, and if it throws, the
                // catch below closes the socket.
                opened(socket)
                val out = DataOutputStream(BufferedOutputStream(socket.outputStream))
                val input = DataInputStream(BufferedInputStream(socket.inputStream))
                // Control characters are stripped and the name is cut to 64 chars, and this exact
                // string is both sent and signed.
                val phone = "${Build.MANUFACTURER} ${Build.MODEL}".filterNot(Char::isISOControl).take(64)
                out.writeInt(0x56444331)
                // The mode is 3 when trustedOnly, otherwise 1.
                out.writeInt(if (trustedOnly) 3 else 1)
                out.writeUTF(phone)
                out.flush()

                // readFully blocks until all 32 bytes arrive, or throws EOFException if the stream
                // ends first.
                val tvNonce = ByteArray(32).also(input::readFully)
                // The fingerprint binds the signature to this TLS peer and becomes the saved
                // device id.
                val tvFingerprint = LocalTls.fingerprint(socket.session.peerCertificates.first() as X509Certificate)
                val identity = DeviceIdentity.phone()
                DeviceAuth.writeBytes(out, identity.public.encoded)
                DeviceAuth.writeBytes(out, DeviceAuth.sign(identity.private, DeviceAuth.transcript(tvNonce, tvFingerprint, phone)))
                out.flush()
                // A false answer throws IllegalStateException, which the catch turns into a closed
                // socket plus a rethrow.
                check(input.readBoolean()) { "Подключение отклонено на ТВ" }
                val remembered = input.readBoolean()

                val name = input.readUTF().filterNot(Char::isISOControl).take(64)
                val store = DeviceStore(context, "televisions")
                val previous = store.list().firstOrNull { it.id == tvFingerprint }
                // An earlier saved name and bluetooth value win over the TV's reported name, and a
                // blank name falls back to a default.
                val storedName = previous?.name ?: name.ifBlank { "Телевизор" }
                store.save(SavedDevice(tvFingerprint, storedName, device.host, previous?.bluetooth.orEmpty()))
                // The 15 s read timeout applies only to later requests, since the handshake reads
                // above run before it is set.
                socket.soTimeout = 15_000
                return TvLink(socket, input, out, remembered)
            } catch (error: Exception) {
                socket.close()
                throw error
            }
        }
    }
}
