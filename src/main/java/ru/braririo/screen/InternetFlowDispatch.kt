package ru.braririo.screen

// Сериализует отправку состояния интернет-моста: `current` читается и
// результат отправляется под одним замком.
class InternetFlowDispatch(
  private val current: () -> Boolean?,
  private val send: (Boolean) -> Unit
) {
  private val lock = Any()

  /**
   * Returns null without sending when current() gives null, otherwise Unit.
   */
  fun refresh(): Unit? = synchronized(lock) {
    val paused = current() ?: return null
    send(paused)
  }
}
