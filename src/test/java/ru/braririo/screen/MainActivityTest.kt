/*
 * Starts MainActivity under Robolectric and checks the app name and the accessibility service's
 * label and meta-data resource. It then presses each internet button, checks the title of the
 * dialog it opens, and hides that dialog before the next press.
 */
package ru.braririo.screen

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.braririo.screen.remote.RemoteAccessibilityService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun eachButtonOpensItsDialog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("ВЕДРО", activity.getString(R.string.app_name))
        val service = activity.packageManager.getServiceInfo(ComponentName(activity, RemoteAccessibilityService::class.java), PackageManager.GET_META_DATA)
        assertEquals(R.xml.remote_accessibility, service.metaData.getInt("android.accessibilityservice"))
        assertEquals("Удалённое управление ВЕДРО", service.loadLabel(activity.packageManager))
        // Each key is a button's text and each value is the dialog title it should open; for
        // content, the title differs from the text.
        mapOf("Компьютер через интернет" to "Компьютер через интернет", "Контент через интернет" to "Контент ВЕДРО через интернет")
            .forEach { (button, title) ->
                click(activity.window.decorView, button)
                // The most recently shown alert dialog is taken, so each turn reads the dialog
                // that its own press opened.
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                assertEquals(title, shadowOf(dialog).title)
                // click throws unless exactly one shown button has this text, so this also checks
                // that the dialog offers it.
                click(dialog.window!!.decorView, "Скрыть окно")
            }
    }
}
