package ru.braririo.screen

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InterruptedIOException
import java.security.Security
import java.security.Signature
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.KeyStoreStandIn
import stubs.TvStandIn

@RunWith(RobolectricTestRunner::class)
class TvLinkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val tv by lazy {
        Security.addProvider(KeyStoreStandIn())
        // A versionCode one below the app's makes the TV read as older, which the first check and
        // status() rely on.
        TvStandIn(context, "Гостиная", BuildConfig.VERSION_CODE - 1)
    }
    /**
     * The saved id is the TV's fingerprint, the address is loopback, and name and bluetooth are
     * blank; the check fills the name in from the TV.
     */
    private val device by lazy { SavedDevice(tv.fingerprint, "", "127.0.0.1", "") }

    @After fun stop() = tv.close()

    @Test fun versionCheckTellsAndCaches() {
        // Besides returning the result, the check caches it as its enum name under the fingerprint
        // and saves the TV with its reported name.
        assertEquals(PairTvVersion.TV_OLDER, PairVersionClient(context).check(device))
        assertEquals("TV_OLDER", context.getSharedPreferences("pair_versions", Context.MODE_PRIVATE).getString(tv.fingerprint, null))
        assertEquals(listOf(SavedDevice(tv.fingerprint, "Гостиная", "127.0.0.1", "")), DeviceStore(context, "televisions").list())
    }

    @Test fun versionCheckRefusals() {
        val cancelled = PairVersionClient(context).apply { cancel() }
        // A client cancelled before the call fails at once with InterruptedIOException.
        assertThrows(InterruptedIOException::class.java) { cancelled.check(device) }
        // An id that differs from the fingerprint only in letter case is not taken as this TV, so
        // ids are compared as exact strings.
        val unsaved = assertThrows(IllegalArgumentException::class.java) { PairVersionClient(context).check(device.copy(id = device.id.lowercase())) }
        assertEquals("Сначала сохраните проверенный телевизор", unsaved.message)
        // An id that is not the TV's fingerprint fails in the TLS handshake.
        assertThrows(SSLHandshakeException::class.java) { PairVersionClient(context).check(device.copy(id = "A".repeat(64))) }
        // None of the refused checks saved a device.
        assertTrue(DeviceStore(context, "televisions").list().isEmpty())
    }

    @Test fun linkServesStatusLibraryAndCommands() {
        // The library is written before connecting so the TV serves it: one photo with the single
        // byte 1.
        saveLibrary(context, mapOf("photo" to byteArrayOf(1)), JSONArray().put(media("photo", "Фото", "image/jpeg")))
        TvLink.connect(context, device).use { link ->
            assertEquals(BuildConfig.VERSION_CODE - 1, link.status().getInt("versionCode"))
            assertEquals("Фото", link.library().getJSONArray("media").getJSONObject(0).getString("name"))
            val result = link.contentCommand(JSONObject().put("action", "play-from-start").put("mediaId", "photo"))
            // A play command for a known id returns ok and makes it the player's current media.
            assertEquals(listOf(true, "photo"), listOf(result.getBoolean("ok"), tv.player.status().getString("currentId")))
            // An id missing from the library gives ok false rather than an exception.
            assertFalse(link.contentCommand(JSONObject().put("action", "play-from-start").put("mediaId", "other")).getBoolean("ok"))
        }
    }

    @Test fun handshakeRules() {
        // With trustedOnly, a TV that is not yet saved refuses the link.
        val refused = assertThrows(IllegalStateException::class.java) { TvLink.connect(context, device, trustedOnly = true) }
        assertEquals("Подключение отклонено на ТВ", refused.message)
        DeviceStore(context, "televisions").save(device.copy(name = "Кухня", bluetooth = "00:11"))
        // Without trustedOnly the link reports remembered false even though the TV is saved; with
        // it, true.
        TvLink.connect(context, device).use { assertFalse(it.remembered) }
        TvLink.connect(context, device, trustedOnly = true).use { assertTrue(it.remembered) }
        // Connecting leaves the saved name and bluetooth address as they were.
        assertEquals(listOf(device.copy(name = "Кухня", bluetooth = "00:11")), DeviceStore(context, "televisions").list())
        val identity = DeviceIdentity.phone()
        // The phone identity is the same key pair on every call.
        assertEquals(identity.public, DeviceIdentity.phone().public)
        val nonce = ByteArray(32)
        val signature = DeviceAuth.sign(identity.private, DeviceAuth.transcript(nonce, "AB", "C"))
        fun verifies(transcript: ByteArray) = Signature.getInstance(DeviceAuth.algorithm(identity.public)).run {
            initVerify(identity.public)
            update(transcript)
            verify(signature)
        }
        // Splitting the same characters differently ("AB","C" versus "A","BC") gives a different
        // transcript, so the fields are not simply concatenated.
        assertEquals(listOf(true, false), listOf(verifies(DeviceAuth.transcript(nonce, "AB", "C")), verifies(DeviceAuth.transcript(nonce, "A", "BC"))))
    }

    @Test fun versionReadings() {
        // parseStatus compares versionCode with the app's: equal gives SAME, higher TV_NEWER,
        // lower TV_OLDER, and a status without it gives UNKNOWN.
        mapOf("{\"versionCode\":${BuildConfig.VERSION_CODE}}" to PairTvVersion.SAME,
            "{\"versionCode\":${BuildConfig.VERSION_CODE + 1}}" to PairTvVersion.TV_NEWER,
            "{\"versionCode\":1}" to PairTvVersion.TV_OLDER, "{\"name\":\"ТВ\"}" to PairTvVersion.UNKNOWN)
            .forEach { (status, version) -> assertEquals(version, PairVersionPolicy.parseStatus(status)) }
        // Text that is not a JSON object throws.
        assertThrows(Exception::class.java) { PairVersionPolicy.parseStatus("1.1.0") }
    }

    @Test fun contentFramesAreCapped() {
        // The text alone is 70,000 characters, past the 65,535 that an unsigned short length could
        // describe, yet it round-trips.
        val big = JSONObject().put("text", "я".repeat(70_000))
        val bytes = ByteArrayOutputStream().also { ContentWire.writeJson(DataOutputStream(it), big) }.toByteArray()
        assertEquals(big.toString(), ContentWire.readJson(DataInputStream(ByteArrayInputStream(bytes))).toString())
        // Only a 4-byte length header is written: MAX_BYTES + 1 and 0 are both refused from the
        // header alone.
        listOf(ContentWire.MAX_BYTES + 1, 0).forEach { size ->
            val frame = ByteArrayOutputStream().also { DataOutputStream(it).writeInt(size) }.toByteArray()
            assertThrows(IllegalArgumentException::class.java) { ContentWire.readJson(DataInputStream(ByteArrayInputStream(frame))) }
        }
    }
}
