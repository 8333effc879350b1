// The start: stands in for the TV's launcher, the host program that starts the app. It runs
// MainActivity under Robolectric with the relay, TV and key store stand-ins up, prints what the
// screen shows whenever it changes, and presses the button named on each line of standard input
// ("quit", the end of input or ten minutes end it). Run by ./start through JUnit, which sets the sandbox up.
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.security.Security
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.braririo.screen.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        Security.addProvider(KeyStoreStandIn())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        RelayStandIn().use {
            TvStandIn(activity).use {
                val lines = LinkedBlockingQueue<String>()
                thread(isDaemon = true) {
                    System.`in`.bufferedReader().forEachLine(lines::put)
                    lines.put("quit")
                }
                val deadline = System.currentTimeMillis() + 600_000
                var shown = ""
                while (System.currentTimeMillis() < deadline) {
                    // The fake clock keeps pace with the real one, so the dialogs' timers run.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    val current = screen(activity)
                    if (current != shown) println(current)
                    shown = current
                    val line = lines.poll(100, TimeUnit.MILLISECONDS)?.trim() ?: continue
                    if (line == "quit") break
                    val button = roots(activity).flatMap(::views).filterIsInstance<Button>()
                        .firstOrNull { it.isShown && it.isEnabled && it.text.toString() == line }
                    if (button == null && line.isNotEmpty()) println("Нет такой кнопки: «$line»")
                    button?.performClick()
                    shown = ""
                }
            }
        }
        activity.finish()
    }

    /** The open dialogs, the newest on top, then the activity. */
    private fun roots(activity: Activity) =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView

    private fun screen(activity: Activity) = roots(activity).reversed().joinToString("\n", postfix = "\n") { root ->
        "===\n" + views(root).filter { it.isShown }.mapNotNull {
            when {
                it is Button -> "[${it.text}]" + if (it.isEnabled) "" else " (недоступна)"
                it is TextView && it.text.isNotBlank() -> it.text.toString()
                it is ImageView && it.drawable != null -> "<${it.contentDescription}>"
                else -> null
            }
        }.joinToString("\n")
    }
}

/** A view and everything under it; the tests read their dialogs through it too. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
