package ru.braririo.screen.remote

/** Whether a remote-support session is on; nothing in the TV edition starts one. */
internal object RemoteSession {
    @Volatile var running = false
}
