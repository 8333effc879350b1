/*
 * A phase and a message, plus a code and an expiry that default to empty and zero.
 */
package ru.braririo.screen

data class InternetBridgeState(
    val phase: String,
    val message: String,
    val code: String = "",
    val expiresAt: Long = 0L,
)
