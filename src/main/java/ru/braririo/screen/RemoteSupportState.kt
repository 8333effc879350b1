/*
 * Reports whether a remote session is running and builds a device-support snapshot, passing the
 * accessibility service's availability into it.
 */
package ru.braririo.screen

import android.content.Context
import org.json.JSONObject
import ru.braririo.screen.remote.RemoteAccessibilityService
import ru.braririo.screen.remote.RemoteSession

object RemoteSupportState {
  fun isRunning(): Boolean = RemoteSession.running

  fun deviceSupport(context: Context): JSONObject {
    val accessibility = RemoteAccessibilityService.available()
    return TvDeviceSupport.snapshot(context, accessibility)
  }
}
