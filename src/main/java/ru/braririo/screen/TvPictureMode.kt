/*
 * Picture modes for TvPictureLayout.size: FIT fits inside the box, FILL covers it.
 */
package ru.braririo.screen

internal enum class TvPictureMode { FIT, FILL }
