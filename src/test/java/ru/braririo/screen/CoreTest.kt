/*
 * Robolectric tests of picture sizing, the audio queue budget, capture diagnostics and their saved
 * record, the capture permission launch with its fallback and failure codes, and the accessibility
 * flag in the device-support report.
 */
package ru.braririo.screen

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.braririo.screen.remote.CaptureDiagnosticRecord
import ru.braririo.screen.remote.RemoteAccessibilityService
import ru.braririo.screen.remote.RemoteCapturePermission
import ru.braririo.screen.remote.RemoteDiagnostics

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test fun pictureFitsAndFills() {
        // Fitting 1920×1080 into 1000×1000 is bound by width: 1080 × 1000 / 1920 = 562.5, which is
        // expected as 562.
        assertEquals(TvPictureLayout.Size(1000, 562), TvPictureLayout.size(1920, 1080, 1000, 1000, TvPictureMode.FIT))
        // Filling the same box is bound by height: 1920 × 1000 / 1080 ≈ 1777.8, which is expected
        // as 1778.
        assertEquals(TvPictureLayout.Size(1778, 1000), TvPictureLayout.size(1920, 1080, 1000, 1000, TvPictureMode.FILL))
        // A sliver scaled far below one pixel still gets 1×1.
        assertEquals(TvPictureLayout.Size(1, 1), TvPictureLayout.size(1, 100_000, 1, 1, TvPictureMode.FIT))
        assertNull(TvPictureLayout.size(0, 1080, 1000, 1000, TvPictureMode.FIT))
        // Filling an Int.MAX_VALUE-wide, one-high box with a 1×Int.MAX_VALUE picture would need a
        // height far beyond Int, so null is expected.
        assertNull(TvPictureLayout.size(1, Int.MAX_VALUE, Int.MAX_VALUE, 1, TvPictureMode.FILL))
    }

    @Test fun audioBudgetRefusesWhenFull() {
        val budget = AudioQueueBudget(100)
        assertTrue(budget.reserve(1, 60))
        // With a budget of 100 bytes, 60 for item 1 fits, but a further 50 would make 110 and is
        // refused.
        assertFalse(budget.reserve(2, 50))
        budget.consumed(1)
        // Once item 1's 60 bytes are consumed, a request near Int.MAX_VALUE is still refused, with
        // no overflow letting it through, and 50 then fits.
        assertTrue(budget.reserve(2, Int.MAX_VALUE - 100).not() && budget.reserve(2, 50))
        assertEquals(50, budget.queuedBytes())
    }

    @Test fun captureAttemptIsReportedOnce() {
        RemoteDiagnostics.init(RuntimeEnvironment.getApplication())
        RemoteDiagnostics.beginCapture(false)
        RemoteDiagnostics.stage(RemoteDiagnostics.Stage.GRANTED)
        RemoteDiagnostics.stage(RemoteDiagnostics.Stage.REQUESTED)
        RemoteDiagnostics.error("NOT_A_CODE", "подробности")
        val notice = RemoteDiagnostics.pendingResult()!!
        // The notice names the granted stage and reports an unrecognised error code as UNKNOWN.
        assertTrue(notice.message.contains("системное разрешение получено") && notice.message.endsWith("Код диагностики: UNKNOWN"))
        RemoteDiagnostics.acknowledgeResult(notice.id)
        // Acknowledging clears the pending result, while latestResult keeps it.
        assertNull(RemoteDiagnostics.pendingResult())
        assertEquals(notice.id, RemoteDiagnostics.latestResult()?.id)

        val record = CaptureDiagnosticRecord().apply {
            begin(true, 1_000)
            advance(RemoteDiagnostics.Stage.REQUESTED, 1_100)
            advance(RemoteDiagnostics.Stage.FIRST_FRAME, 1_200)
            success(1_300)
        }
        record.acknowledgeResult(record.resultId()!!)
        // Null export values are turned into empty strings before restoring.
        val stored = record.export().mapValues { it.value.orEmpty() }
        val restored = CaptureDiagnosticRecord.restore(stored, 2_000)
        // The result id joins the start time, outcome and end time, and after acknowledgement
        // nothing is pending.
        assertEquals(listOf(RemoteDiagnostics.Outcome.SUCCESS, "1000:SUCCESS:1300:", null), listOf(restored.outcome, restored.resultId(), restored.pendingResultId()))
        // Restoring at 999, before the record's start at 1000, gives IDLE.
        assertEquals(RemoteDiagnostics.Outcome.IDLE, CaptureDiagnosticRecord.restore(stored, 999).outcome)
    }

    @Test fun captureRequestStartsOrFallsBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no consent activity registered, launch returns no error code and starts the request
        // with code 7.
        assertNull(RemoteCapturePermission.launch(activity, 7))
        assertEquals(7, shadowOf(activity).nextStartedActivityForResult.requestCode)

        val consent = ComponentName("com.android.systemui", "com.android.systemui.media.MediaProjectionPermissionActivity")
        shadowOf(activity.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = consent.packageName; name = consent.className; exported = true; enabled = true
            applicationInfo = ApplicationInfo().apply { packageName = consent.packageName; flags = ApplicationInfo.FLAG_SYSTEM; enabled = true }
        })
        // With the system consent activity registered and strict activity checks on, the started
        // intent targets that component directly.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertNull(RemoteCapturePermission.launch(activity, 8))
        assertEquals(consent, shadowOf(activity).nextStartedActivityForResult.intent.component)
    }

    @Test fun captureFailureCodes() {
        // Builds a Platform from three lambdas, so each failure can be placed on request building,
        // on starting or on the fallback.
        fun launch(request: () -> Intent?, start: (Intent) -> Unit, fallback: () -> Intent?) =
            RemoteCapturePermission.launchWith(object : RemoteCapturePermission.Platform {
                override fun createRequest() = request()
                override fun start(request: Intent) = start(request)
                override fun trustedFallback(primary: Intent) = fallback()
            })
        val intent = Intent("capture")
        var starts = 0
        val missing: (Intent) -> Unit = { throw ActivityNotFoundException() }
        assertEquals("PROJECTION_SERVICE_UNAVAILABLE", launch({ null }, {}, { null }))
        assertEquals("REQUEST_BUILD_FAILED", launch({ error("no") }, {}, { null }))
        assertEquals("PERMISSION_ACTIVITY_BLOCKED", launch({ intent }, { throw SecurityException() }, { null }))
        assertEquals("REQUEST_LAUNCH_FAILED", launch({ intent }, { error("no") }, { null }))
        assertEquals("PERMISSION_ACTIVITY_MISSING", launch({ intent }, missing, { null }))
        assertEquals("PERMISSION_ACTIVITY_MISSING", launch({ intent }, missing, { error("no") }))
        assertEquals("PERMISSION_ACTIVITY_BLOCKED", launch({ intent }, missing, { throw SecurityException() }))
        // The first start throws ActivityNotFoundException, and the fallback's start then fails
        // another way, which gives REQUEST_LAUNCH_FAILED. After this line starts is 2.
        assertEquals("REQUEST_LAUNCH_FAILED", launch({ intent }, { if (starts++ == 0) throw ActivityNotFoundException() else error("no") }, { intent }))
        // Here the start made while starts is 2 is missing, and the fallback start succeeds, so no
        // code comes back.
        assertNull(launch({ intent }, { if (starts++ == 2) throw ActivityNotFoundException() }, { intent }))
    }

    @Test fun deviceSupportReportsConnectedAccessibility() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(RemoteSupportState.deviceSupport(context).getBoolean("accessibility"))
        val service = Robolectric.setupService(RemoteAccessibilityService::class.java)
        service.onServiceConnected()
        val support = RemoteSupportState.deviceSupport(context)
        // Once the service is connected the flag reads true; 35 is the SDK level the test runs at.
        assertEquals(listOf(true, 35), listOf(support.getBoolean("accessibility"), support.getInt("sdk")))
        // The flag is static, so it is reset for later tests.
        service.onUnbind(null)
    }
}
