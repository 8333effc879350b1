package ru.braririo.screen.remote

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.URI
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import ru.braririo.screen.contentremote.ContentRemoteProtocol

/** Relay addresses and the rules shared by every relay session. */
internal object RemoteProtocol {
    /**
     * https://host[:port] becomes wss://host[:port]/relay. Plain http passes only in debug builds;
     * paths, queries, fragments and user info are refused.
     */
    fun endpointFromOrigin(origin: String, debug: Boolean): String =
        "${swap(URI(origin), "https", "wss", "http", "ws", debug, setOf("", "/"))}/relay"

    /** The https origin of a relay endpoint, where the operator's pages are. */
    fun operatorOrigin(endpoint: String, debug: Boolean): String =
        swap(URI(endpoint), "wss", "https", "ws", "http", debug, setOf("/relay"))

    private fun swap(uri: URI, secure: String, secureTo: String, plain: String, plainTo: String, debug: Boolean, paths: Set<String>): String {
        val scheme = when (uri.scheme) {
            secure -> secureTo
            plain -> plainTo.takeIf { debug }
            else -> null
        }
        require(scheme != null && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null &&
            uri.rawPath.orEmpty() in paths && uri.rawQuery == null && uri.rawFragment == null
        ) { "Недопустимый адрес сервера" }
        return "$scheme://${uri.rawAuthority}"
    }

    /**
     * A server's expiresAt counts only as whole milliseconds after now and at most one session
     * (20 minutes) ahead.
     */
    fun expiry(value: Any?, now: Long): Long? {
        if (value !is Number || !value.toDouble().isFinite() || value.toDouble() != value.toLong().toDouble()) return null
        return value.toLong().takeIf { it > now && it - now <= ContentRemoteProtocol.SESSION_MILLIS }
    }

    fun connectionFailureMessage(t: Throwable, httpCode: Int?): String {
        val causes = generateSequence(t, Throwable::cause).toList()
        return when {
            httpCode != null -> "Сервер отклонил подключение (код $httpCode)."
            causes.any { it is UnknownHostException || it is ConnectException || it is NoRouteToHostException } ->
                "Нет связи с сервером. Проверьте интернет."
            causes.any { it is SSLException || it is CertificateException } ->
                "Не удалось проверить сертификат сервера."
            causes.any { it is InterruptedIOException } -> "Сервер не ответил вовремя."
            else -> "Не удалось подключиться к серверу."
        }
    }
}
