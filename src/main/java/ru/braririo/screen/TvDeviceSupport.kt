/*
 * Reports as JSON whether the system offers a MediaProjectionManager, the accessibility flag
 * passed in, and the Android release and SDK level.
 */
package ru.braririo.screen

import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Build
import org.json.JSONObject

/** What this TV offers for remote support. */
internal object TvDeviceSupport {
    fun snapshot(context: Context, accessibility: Boolean): JSONObject = JSONObject()
        .put("capture", context.getSystemService(MediaProjectionManager::class.java) != null)
        .put("accessibility", accessibility)
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
}
