package ru.braririo.screen

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.Key
import java.security.PrivateKey
import java.security.Signature

/** Proof of a phone's identity to a TV over an open TLS link. */
internal object DeviceAuth {
    fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    fun algorithm(key: Key): String = when (key.algorithm) {
        "EC" -> "SHA256withECDSA"
        "RSA" -> "SHA256withRSA"
        else -> key.algorithm
    }

    fun sign(privateKey: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance(algorithm(privateKey)).run {
            initSign(privateKey)
            update(data)
            sign()
        }

    /** Each part is length-prefixed, so no two different inputs give the same bytes. */
    fun transcript(tvNonce: ByteArray, tvFingerprint: String, phoneName: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        listOf("tv-link-auth-v1".toByteArray(), tvNonce, tvFingerprint.toByteArray(), phoneName.toByteArray())
            .forEach { writeBytes(out, it) }
        out.flush()
        return bytes.toByteArray()
    }
}
