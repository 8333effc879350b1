package ru.braririo.screen

import org.json.JSONObject
import ru.braririo.screen.contentremote.ContentRemoteProtocol

/** Strict relay messages of the computer bridge; the session rules are the content remote's. */
internal object InternetBridgeProtocol {
    /** A channel id is 16 ASCII characters, which travel as the header of each binary frame. */
    private const val HEADER = 16
    private val idPattern = Regex("[A-Za-z0-9_-]{$HEADER}")
    /** The TV services a computer may open, by name, with their local TCP ports. */
    private val ports = mapOf("tv-link" to 48733)

    fun keys(value: JSONObject, names: Set<String>) = ContentRemoteProtocol.keys(value, names)
    fun code(value: Any?) = ContentRemoteProtocol.code(value)
    fun expiry(value: Any?, now: Long) = ContentRemoteProtocol.expiry(value, now)
    fun request(value: Any?) = ContentRemoteProtocol.commandId(value)
    fun id(value: Any?) = value is String && idPattern.matches(value)

    fun frameId(bytes: ByteArray): String {
        require(bytes.size >= HEADER)
        return String(bytes, 0, HEADER, Charsets.US_ASCII).also { require(id(it)) }
    }

    fun frame(id: String, payload: ByteArray): ByteArray {
        require(id(id))
        return id.toByteArray(Charsets.US_ASCII) + payload
    }

    fun port(service: String): Int = requireNotNull(ports[service]) { "Unknown service" }
}
