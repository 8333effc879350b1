/*
 * Scales a source size into a viewport while keeping its aspect ratio. FILL uses the larger ratio
 * so the picture covers the viewport and may overflow it, and any other mode uses the smaller
 * ratio so the picture fits inside.
 */
package ru.braririo.screen

import kotlin.math.ceil
import kotlin.math.floor

/** Computes geometry for TV-side scaling; fill may exceed the viewport. */
internal object TvPictureLayout {
    data class Size(val width: Int, val height: Int)

    fun size(
        sourceWidth: Int,
        sourceHeight: Int,
        viewportWidth: Int,
        viewportHeight: Int,
        mode: TvPictureMode
    ): Size? {
        /**
         * A zero or negative dimension yields null instead of dividing by zero.
         */
        if (sourceWidth <= 0 || sourceHeight <= 0 || viewportWidth <= 0 || viewportHeight <= 0) return null
        val widthRatio = viewportWidth.toDouble() / sourceWidth
        val heightRatio = viewportHeight.toDouble() / sourceHeight
        /**
         * Example: a 200x100 source in a 300x300 viewport gives ratios 1.5 and 3.0, so FILL uses
         * 3.0 for 600x300 and fit uses 1.5 for 300x150.
         */
        val scale = if (mode == TvPictureMode.FILL) {
            maxOf(widthRatio, heightRatio)
        } else {
            minOf(widthRatio, heightRatio)
        }
        val width = sourceWidth * scale
        val height = sourceHeight * scale
        /**
         * Guards against a tiny source in a huge viewport producing a size that cannot fit in an
         * Int.
         */
        if (width > Int.MAX_VALUE || height > Int.MAX_VALUE) return null
        return if (mode == TvPictureMode.FILL) {
            // Rounding up plus coerceAtLeast keeps FILL from ever falling below the viewport,
            // while fit rounds down and clamps to 1..viewport so it neither overflows nor
            // collapses to zero.
            Size(ceil(width).toInt().coerceAtLeast(viewportWidth), ceil(height).toInt().coerceAtLeast(viewportHeight))
        } else {
            Size(floor(width).toInt().coerceIn(1, viewportWidth), floor(height).toInt().coerceIn(1, viewportHeight))
        }
    }
}
