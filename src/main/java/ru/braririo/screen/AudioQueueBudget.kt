/*
 * Tracks queued audio buffer sizes by id against a fixed byte ceiling: reserve admits a buffer
 * only if it fits, and consumed gives its bytes back.
 */
package ru.braririo.screen

internal class AudioQueueBudget(private val maximumBytes: Int) {
    private val buffers = mutableMapOf<Int, Int>()
    private var bytes = 0
    @Synchronized fun reserve(id: Int, size: Int): Boolean {
        require(size > 0 && id !in buffers)
        // Compared as remaining room, which cannot overflow the way bytes + size could.
        if (size > maximumBytes - bytes) return false
        buffers[id] = size; bytes += size
        return true
    }
    @Synchronized fun consumed(id: Int) { bytes -= buffers.remove(id) ?: 0 }
    @Synchronized fun clear() { buffers.clear(); bytes = 0 }
    @Synchronized fun queuedBytes() = bytes
}
