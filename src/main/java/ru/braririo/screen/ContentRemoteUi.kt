/*
 * Connects a ContentRemoteController to the player callbacks, passing every snapshot, command and
 * reply through ContentRemoteMapping so the controller only sees the bounded forms, while show,
 * close and isRunning delegate directly.
 */
package ru.braririo.screen

import android.app.Activity
import org.json.JSONObject
import ru.braririo.screen.contentremote.ContentRemoteController

internal class ContentRemoteUi(
    activity: Activity,
    snapshot: () -> JSONObject,
    execute: (JSONObject) -> JSONObject
) {
    private val controller = ContentRemoteController(
        activity,
        { ContentRemoteMapping.snapshot(snapshot()) },
        { ContentRemoteMapping.result(execute(ContentRemoteMapping.command(it))) }
    )
    fun show() = controller.show()
    fun close() = controller.close()
    val isRunning: Boolean
        get() = controller.isRunning
}
