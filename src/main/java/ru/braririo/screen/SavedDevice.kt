package ru.braririo.screen

/** A paired TV: id is the fingerprint of its certificate. */
data class SavedDevice(val id: String, val name: String, val host: String, val bluetooth: String)
