/*
 * Asks a saved TV for its pairing status over TvLink, parses the reply with PairVersionPolicy and
 * caches it per device id. cancel may run on another thread, and it closes whichever socket check
 * is using at that moment.
 */
package ru.braririo.screen

import android.content.Context
import java.io.InterruptedIOException
import javax.net.ssl.SSLSocket

class PairVersionClient(private val context: Context) {
  @Volatile private var socket: SSLSocket? = null
  @Volatile private var cancelled = false

  fun cancel() {
    cancelled = true
    runCatching { socket?.close() }
  }

  fun check(device: SavedDevice): PairTvVersion {
    // The device id must be exactly 64 uppercase hexadecimal characters.
    require(device.id.matches(Regex("[0-9A-F]{64}"))) { "Сначала сохраните проверенный телевизор" }
    if (cancelled) throw InterruptedIOException()
    return try {
      TvLink.connect(context, device) { active ->
        socket = active
        // Checks again after storing the socket, because cancel may have run before the socket was
        // stored.
        if (cancelled) {
          active.close()
          throw InterruptedIOException()
        }
      }.use { link ->
        if (cancelled) throw InterruptedIOException()
        link.output.writeInt(3)
        link.output.flush()
        val status = PairVersionPolicy.parseStatus(link.input.readUTF())
        if (cancelled) throw InterruptedIOException()
        PairVersionCache.save(context, device.id, status.name)
        status
      }
    } finally {
      // Clearing the socket keeps a later cancel from closing a finished connection.
      socket = null
    }
  }
}
