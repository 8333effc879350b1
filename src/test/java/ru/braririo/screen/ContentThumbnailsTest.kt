/*
 * Tests ContentThumbnails.reply over a library saved before each test: a 1920×1080 PNG photo,
 * one-byte video and song files, and an indexed item with no file. Replies are requested on a
 * worker thread. The tests check the JPEG size and its cap, cache reuse and rebuild, a video's
 * first frame and each refusal message.
 */
package ru.braririo.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContentThumbnailsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val library by lazy { ContentLibrary(context) }

    private fun picture(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until width step 8) for (y in 0 until height step 8) setPixel(x, y, Color.rgb(x % 256, y % 256, 90))
    }

    @Before fun save() {
        val png = ByteArrayOutputStream().also { picture(1920, 1080).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The "gone" item gets an index entry but no bytes, so its media file is missing.
        saveLibrary(context, mapOf("photo" to png, "clip" to byteArrayOf(0), "song" to byteArrayOf(0)), JSONArray()
            .put(media("photo", "Фото", "image/png")).put(media("clip", "Ролик", "video/mp4"))
            .put(media("song", "Песня", "audio/mpeg")).put(media("gone", "Удалён", "image/jpeg")))
    }

    /** Thumbnails are made off the main thread, as the TV's content server asks for them. */
    private fun reply(id: String): JSONObject = Executors.newSingleThreadExecutor().run {
        // Failures arrive wrapped in ExecutionException, and shutdown in finally ends each call's
        // thread.
        try { submit<JSONObject> { ContentThumbnails.reply(library, id) }.get() } finally { shutdown() }
    }

    private fun decoded(reply: JSONObject): Bitmap {
        val jpeg = Base64.decode(reply.getString("data"), Base64.DEFAULT)
        assertTrue(jpeg.size <= ContentThumbnails.MAX_JPEG_BYTES)
        // Decoding only the bounds reads just the header, which is enough to check the MIME type.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    @Test fun photoGetsSmallJpeg() {
        val reply = reply("photo")
        // Scaling 1920×1080 to width 320 keeps the ratio: 1080 × 320 / 1920 = 180.
        assertEquals(listOf(true, "photo", "image/jpeg", 320, 180), listOf(reply.getBoolean("ok"), reply.getString("id"),
            reply.getString("mime"), reply.getInt("width"), reply.getInt("height")))
        assertEquals(320, decoded(reply).width)
        assertTrue(library.thumbnailFile("photo").length() > 0)
    }

    @Test fun cacheIsReusedAndRemade() {
        reply("photo")
        val cached = library.thumbnailFile("photo")
        // An old timestamp that survives the second reply shows that a valid cache is reused
        // without being rewritten. Three junk bytes then force a rebuild.
        cached.setLastModified(1_000_000)
        reply("photo")
        assertEquals(1_000_000, cached.lastModified())
        cached.writeBytes(byteArrayOf(1, 2, 3))
        assertEquals(180, reply("photo").getInt("height"))
        assertNotEquals(3L, cached.length())
    }

    @Test fun videoGetsItsFirstFrame() {
        val path = File(context.filesDir, "content/media/clip").path
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), 0, 320, 180, picture(640, 480))
        val reply = reply("clip")
        // Fitting 640×480 into 320×180 is bound by height: 180 / 480 = 0.375, and 640 × 0.375 =
        // 240.
        assertEquals(listOf(240, 180), listOf(reply.getInt("width"), reply.getInt("height")))
        assertEquals(180, decoded(reply).height)
    }

    /**
     * "../photo" fails ContentLibrary.validId before any path is built, and "gone" fails in
     * mediaFile.
     */
    @Test fun refusals() {
        mapOf(
            "song" to "Для музыки используется значок аудио",
            "nothing" to "Файл отсутствует в библиотеке ТВ",
            "../photo" to "Недопустимый идентификатор файла",
            "gone" to "Файл удалён из памяти ТВ",
        ).forEach { (id, message) ->
            val error = try { reply(id); null } catch (e: ExecutionException) { e.cause }
            assertEquals(message, error?.message)
        }
        // Called straight on the test thread instead of a worker, reply refuses.
        val error = runCatching { ContentThumbnails.reply(library, "photo") }.exceptionOrNull()
        assertEquals("Миниатюры загружаются в фоне", error?.message)
    }
}
