package ru.braririo.screen

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun eachButtonOpensItsDialog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("ВЕДРО", activity.title)
        mapOf("Компьютер через интернет" to "Компьютер через интернет", "Контент через интернет" to "Контент ВЕДРО через интернет")
            .forEach { (button, title) ->
                click(activity.window.decorView, button)
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                assertEquals(title, shadowOf(dialog).title)
                click(dialog.window!!.decorView, "Скрыть окно")
            }
    }
}
