/*
 * Opens TLS to a host on the local network and accepts the server only when its leaf certificate's
 * SHA-256 fingerprint equals the given id, in the 64-hex-digit form that fingerprint produces.
 */
package ru.braririo.screen

import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/** TLS to a device on the same network, trusted by its certificate's fingerprint alone. */
internal object LocalTls {
    fun connect(host: String, id: String, port: Int): SSLSocket {
        val pinned = object : X509TrustManager {
            // This side only connects out, so any client certificate is refused.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Only chain[0], the server's own certificate, is compared, and an empty chain
                // fails too.
                if (chain.isEmpty() || fingerprint(chain[0]) != id) throw CertificateException("Сертификат телевизора изменился")
            }
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinned), null) }
        val tcp = Socket()
        try {
            tcp.connect(InetSocketAddress(host, port), 5_000)
            // With autoClose true, closing the TLS socket also closes the raw one. The handshake
            // runs here, so a changed certificate throws from connect rather than on first use.
            return (tls.socketFactory.createSocket(tcp, host, port, true) as SSLSocket).apply { startHandshake() }
        } catch (error: Exception) {
            // Closes the raw socket after a failed connect or handshake, then rethrows.
            tcp.close()
            throw error
        }
    }

    /** The 64 uppercase hex digits of the certificate's SHA-256. */
    fun fingerprint(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02X".format(it) }
}
