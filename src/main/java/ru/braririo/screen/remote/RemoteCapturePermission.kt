/*
 * Launches the screen-capture consent screen and turns each failure into one of the capture error
 * codes, returning null when the launch succeeds. launch wraps a real Activity in a Platform, and
 * launchWith runs the steps: it builds the request and starts it. On ActivityNotFoundException it
 * retries once with the System UI consent activity, but only if isTrustedFallback accepts that
 * activity's package, flags, export state, permission and enabled settings. launchWith reaches
 * Android only through Platform, so any implementation of it can drive the same logic.
 */
package ru.braririo.screen.remote

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build

/** Resolve the Android capture request while keeping failures stable and privacy-safe. */
object RemoteCapturePermission {
    private const val SYSTEM_UI_PACKAGE = "com.android.systemui"

    private const val AOSP_CONSENT_ACTIVITY = "$SYSTEM_UI_PACKAGE.media.MediaProjectionPermissionActivity"

    fun launch(activity: Activity, requestCode: Int): String? = launchWith(object : Platform {
        override fun createRequest(): Intent? =
            activity.getSystemService(MediaProjectionManager::class.java)
                ?.let { manager ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // On API 34 and above, the request is tied to the default display through
                        // a MediaProjectionConfig.
                        manager.createScreenCaptureIntent(
                            MediaProjectionConfig.createConfigForDefaultDisplay(),
                        )
                    } else {
                        manager.createScreenCaptureIntent()
                    }
                }

        @Suppress("DEPRECATION")
        override fun start(request: Intent) =
            activity.startActivityForResult(request, requestCode)

        @Throws(PackageManager.NameNotFoundException::class)
        override fun trustedFallback(primary: Intent): Intent? {
            val componentName = ComponentName(SYSTEM_UI_PACKAGE, AOSP_CONSENT_ACTIVITY)
            // If the primary request already targets this activity, a retry would fail the same
            // way, so no fallback is offered.
            if (primary.component == componentName) return null
            val packages = activity.packageManager
            // MATCH_DISABLED_COMPONENTS lets a disabled activity still resolve, so
            // isTrustedFallback rejects it through its enabled checks.
            val target = packages.getActivityInfo(
                componentName, PackageManager.MATCH_DISABLED_COMPONENTS)
            val trusted = isTrustedFallback(
                info = target,
                applicationSetting = packages.getApplicationEnabledSetting(SYSTEM_UI_PACKAGE),
                componentSetting = packages.getComponentEnabledSetting(componentName))
            // The fallback copies the primary intent with its extras and swaps only the component.
            return Intent(primary).setComponent(componentName).takeIf { trusted }
        }
    })

    internal fun launchWith(platform: Platform): String? {
        // A null request means the projection service is unavailable, and any exception while
        // building the request maps to REQUEST_BUILD_FAILED.
        val primary = try {
            platform.createRequest() ?: return "PROJECTION_SERVICE_UNAVAILABLE"
        } catch (_: Exception) {
            return "REQUEST_BUILD_FAILED"
        }
        try {
            platform.start(primary)
            return null
        } catch (_: ActivityNotFoundException) {
            // Retry with the system consent activity, but only if it can be trusted.
            val fallback = try {
                platform.trustedFallback(primary)
            } catch (_: SecurityException) {
                return "PERMISSION_ACTIVITY_BLOCKED"
            } catch (_: Exception) {
                // Other lookup failures, such as NameNotFoundException, count as having no
                // fallback and end as PERMISSION_ACTIVITY_MISSING.
                null
            }
            fallback ?: return "PERMISSION_ACTIVITY_MISSING"
            return try {
                platform.start(fallback)
                null
            } catch (_: ActivityNotFoundException) {
                "PERMISSION_ACTIVITY_MISSING"
            } catch (_: SecurityException) {
                "PERMISSION_ACTIVITY_BLOCKED"
            } catch (_: Exception) {
                "REQUEST_LAUNCH_FAILED"
            }
        } catch (_: SecurityException) {
            // A SecurityException from the first start is reported directly, without trying the
            // fallback.
            return "PERMISSION_ACTIVITY_BLOCKED"
        } catch (_: Exception) {
            return "REQUEST_LAUNCH_FAILED"
        }
    }

    /**
     * Every check must pass: the activity and its owning app must be the System UI consent
     * activity in a system app, exported, enabled and with no required permission. Both enabled
     * settings must also be DEFAULT or ENABLED.
     */
    internal fun isTrustedFallback(info: ActivityInfo, applicationSetting: Int, componentSetting: Int): Boolean {
        // Without application info the owner cannot be checked, so the activity is rejected.
        val application = info.applicationInfo ?: return false
        return info.packageName == SYSTEM_UI_PACKAGE &&
            info.name == AOSP_CONSENT_ACTIVITY &&
            application.packageName == SYSTEM_UI_PACKAGE &&
            application.flags and ApplicationInfo.FLAG_SYSTEM != 0 &&
            info.exported &&
            info.enabled &&
            application.enabled &&
            info.permission.isNullOrEmpty() &&
            allowedSetting(applicationSetting) &&
            allowedSetting(componentSetting)
    }

    private fun allowedSetting(setting: Int): Boolean =
        setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
            setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    /**
     * trustedFallback may return null or throw to turn down the retry, and launchWith maps each
     * case to an error code.
     */
    internal interface Platform {
        fun createRequest(): Intent?

        fun start(request: Intent)

        @Throws(PackageManager.NameNotFoundException::class)
        fun trustedFallback(primary: Intent): Intent?
    }
}
