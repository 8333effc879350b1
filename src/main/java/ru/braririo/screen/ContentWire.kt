package ru.braririo.screen

import java.io.DataInputStream
import java.io.DataOutputStream
import org.json.JSONObject

/** JSON frames of the TV link's library and content commands, and the media types of audio. */
internal object ContentWire {
    /**
     * A library can outgrow readUTF's 65,535 bytes, so frames carry an Int length, capped before
     * anything is read or written.
     */
    const val MAX_BYTES = 4 * 1024 * 1024
    val audioTypes = setOf("audio/mpeg", "audio/mp4", "audio/aac", "audio/ogg", "audio/flac", "audio/wav", "audio/x-wav")

    fun readJson(input: DataInputStream): JSONObject {
        val size = input.readInt()
        require(size in 1..MAX_BYTES) { "Недопустимый размер данных: $size" }
        return JSONObject(String(ByteArray(size).also(input::readFully), Charsets.UTF_8))
    }

    fun writeJson(output: DataOutputStream, value: JSONObject) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES) { "Недопустимый размер данных: ${bytes.size}" }
        output.writeInt(bytes.size)
        output.write(bytes)
    }
}
