/*
 * Tracks whether the system has this accessibility service connected: onServiceConnected sets a
 * shared flag, onUnbind clears it, and available() reads it. Events and interrupts are ignored.
 */
package ru.braririo.screen.remote

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** The accessibility service of remote support; available while the system has it connected. */
class RemoteAccessibilityService : AccessibilityService() {
    public override fun onServiceConnected() {
        connected = true
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /**
         * Volatile, so a reader on another thread sees the latest value.
         */
        @Volatile private var connected = false

        fun available() = connected
    }
}
