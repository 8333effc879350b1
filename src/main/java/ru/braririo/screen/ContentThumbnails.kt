/*
 * Produces small JPEG thumbnails for image and video library items and returns them Base64-encoded
 * in a JSON reply. reply validates the id and item, decodes a downsampled image or grabs an early
 * video frame, scales it to fit 320 by 180 and compresses at falling quality until it fits the
 * byte cap. The result is written back to the thumbnail file through a temporary file. The method
 * is synchronized and refuses to run on the main thread.
 */
package ru.braririo.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

internal object ContentThumbnails {
    private const val WIDTH = 320
    private const val HEIGHT = 180
    const val MAX_JPEG_BYTES = 18_432
    /**
     * Base64 length for the JPEG cap: (18432 + 2) / 3 * 4 = 24576 characters.
     */
    const val MAX_BASE64_CHARS = ((MAX_JPEG_BYTES + 2) / 3) * 4

    @Synchronized
    fun reply(library: ContentLibrary, id: String): JSONObject {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Миниатюры загружаются в фоне" }
        ContentLibrary.validId(id)
        val item = library.item(id) ?: throw IllegalArgumentException("Файл отсутствует в библиотеке ТВ")
        // Audio items are rejected before any file is read.
        require(item.getString("mime") !in ContentWire.audioTypes) { "Для музыки используется значок аудио" }
        val source = library.mediaFile(id)
        val target = library.thumbnailFile(id)
        // A cached thumbnail is reused only if it is a valid small JPEG; otherwise it is regenerated and stored.
        val bytes = target.takeIf { it.isFile && it.length() in 1..MAX_JPEG_BYTES.toLong() }?.readBytes()
            ?.takeIf { dimensions(it) != null }
            ?: run {
                val bitmap = (if (item.getString("mime").startsWith("image/")) {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(source.path, bounds)
                    require(bounds.outWidth in 1..32768 && bounds.outHeight in 1..32768) { "Миниатюра недоступна" }
                    // The smallest power-of-two sample keeps both sides within 640 by 360; 4000 by
                    // 3000 needs 16, because at 8 the height is still 375.
                    val sample = generateSequence(1) { it * 2 }
                        .first { bounds.outWidth / it <= WIDTH * 2 && bounds.outHeight / it <= HEIGHT * 2 }
                    BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
                } else MediaMetadataRetriever().run {
                    try {
                        setDataSource(source.path)
                        // On API 27 and later the retriever scales the frame; on older levels a
                        // full frame is grabbed only when both sides are at most 2048.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                            getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, WIDTH, HEIGHT)
                        else {
                            val width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                            val height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                            if (width !in 1..2048 || height !in 1..2048) null
                            else getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        }
                    } finally { release() }
                }) ?: throw IllegalArgumentException("Миниатюра недоступна для этого файла")
                val scaled = try {
                    // The factor never exceeds 1, so small images are not enlarged: 640 by 360
                    // gives 0.5 and 320 by 180. coerceAtLeast(1) keeps extreme aspect ratios from
                    // producing a zero side.
                    val factor = minOf(1f, minOf(WIDTH / bitmap.width.toFloat(), HEIGHT / bitmap.height.toFloat()))
                    Bitmap.createScaledBitmap(bitmap, (bitmap.width * factor).toInt().coerceAtLeast(1),
                        (bitmap.height * factor).toInt().coerceAtLeast(1), true)
                } catch (error: Throwable) { bitmap.recycle(); throw error }
                try {
                    // Each quality is tried in turn, and the first encoding within MAX_JPEG_BYTES
                    // is kept.
                    listOf(82, 65, 48, 32, 20).firstNotNullOfOrNull { quality ->
                        ByteArrayOutputStream().use {
                            check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, it))
                            it.toByteArray()
                        }.takeIf { encoded -> encoded.size <= MAX_JPEG_BYTES }
                    } ?: throw IllegalArgumentException("Миниатюра слишком большая")
                } finally {
                    // createScaledBitmap can return the source itself when the size is unchanged,
                    // so the same bitmap is not recycled twice.
                    if (scaled !== bitmap) scaled.recycle()
                    bitmap.recycle()
                }
            }
            .also { jpeg ->
                library.mediaFile(id)
                // Runs for cached bytes as well; the data is written and synced to a .tmp file
                // first, so the target is only replaced by a complete file.
                val temporary = File(target.parentFile, "${target.name}.tmp")
                try {
                    FileOutputStream(temporary).use {
                        it.write(jpeg); it.fd.sync()
                    }
                    Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } catch (error: Throwable) { temporary.delete(); throw error }
                temporary.delete()
            }
        // The width and height in the reply are read back from the final bytes, whether they were
        // cached or freshly encoded.
        val size = dimensions(bytes) ?: throw IllegalArgumentException("Миниатюра повреждена")
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        check(encoded.length <= MAX_BASE64_CHARS)
        return JSONObject()
            .put("ok", true).put("id", id).put("mime", "image/jpeg")
            .put("width", size.first)
            .put("height", size.second)
            .put("data", encoded)
    }

    private fun dimensions(bytes: ByteArray): Pair<Int, Int>? {
        if (bytes.size !in 1..MAX_JPEG_BYTES) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return (bounds.outWidth to bounds.outHeight)
            .takeIf { bounds.outMimeType == "image/jpeg" && it.first in 1..WIDTH && it.second in 1..HEIGHT }
    }
}
