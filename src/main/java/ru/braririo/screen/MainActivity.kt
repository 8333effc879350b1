/*
 * Opens the main screen with two buttons, one for the computer bridge dialog and one for content
 * access. The content dialog reads the player's snapshot and runs its commands through method
 * references, and both dialogs are closed on destroy.
 */
package ru.braririo.screen

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import ru.braririo.screen.remote.RemoteDiagnostics

class MainActivity : Activity() {
    private lateinit var bridge: InternetBridgeUi
    private lateinit var content: ContentRemoteUi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemoteDiagnostics.init(this)
        val player = ContentPlayer(ContentLibrary(this))
        bridge = InternetBridgeUi(this)
        content = ContentRemoteUi(this, player::snapshot, player::execute)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button("Компьютер через интернет") { bridge.show() })
            addView(button("Контент через интернет") { content.show() })
        })
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        setText(text)
        // Keeps the Russian labels in their written case.
        isAllCaps = false
        setOnClickListener { action() }
    }

    override fun onDestroy() {
        // Both dialogs are closed before super.onDestroy.
        bridge.close()
        content.close()
        super.onDestroy()
    }
}
