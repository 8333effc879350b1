/*
 * Tracks one screen-capture attempt and the network session state in a process-wide singleton,
 * saving the capture record to shared preferences so a later launch can report how the last
 * attempt ended. init must run first: it loads the saved fields, calls interruptPreviousAttempt on
 * the restored record and writes it back; before init, persist returns early, so events only
 * change memory. Capture events change the CaptureDiagnosticRecord under one lock and write with
 * commit, while network updates write with apply. The readers build Russian status text and result
 * notices from that record, and acknowledgeResult ends a notice's pending state.
 */
package ru.braririo.screen.remote

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.text.DateFormat
import java.util.Date
import ru.braririo.screen.BuildConfig

/**
 * Local screen capture and network diagnostics, persisted in shared preferences.
 */
object RemoteDiagnostics {
    enum class Stage { REQUESTED, GRANTED, SERVICE_STARTED, FOREGROUND_STARTED, PROJECTION_CREATED, DISPLAY_CREATED, FIRST_FRAME }
    enum class Outcome { IDLE, RUNNING, SUCCESS, STOPPED, FAILED, INTERRUPTED }
    enum class NetworkStage { IDLE, CONNECTING, WAITING_OPERATOR, OPERATOR_PENDING, CONNECTED, FAILED, ENDED }
    data class ResultNotice(val id: String, val title: String, val message: String)

    /**
     * persist clears this whole file before each write, so only the keys listed here, plus device
     * and network, survive.
     */
    private const val PREFS = "remote_diagnostics_v1"
    private const val KEY_STAGE = "stage"
    private const val KEY_OUTCOME = "outcome"
    private const val KEY_HISTORY = "history"
    private const val KEY_FAILURE = "failure"
    private const val KEY_LOCAL = "local"
    private const val KEY_STARTED = "started"
    private const val KEY_UPDATED = "updated"
    private const val KEY_RESULT = "acknowledged_result"
    private const val KEY_DEVICE = "device"
    private const val KEY_NETWORK = "network"

    /**
     * Every public function synchronizes on this lock, so persist always runs with it held and
     * sees consistent fields.
     */
    private val lock = Any()
    /**
     * Stays null until init; persist returns early while it is null.
     */
    private var preferences: SharedPreferences? = null
    private var record = CaptureDiagnosticRecord()
    private var network = NetworkStage.IDLE
    private var device = ""
    /**
     * Repeat calls return at once. Only the application context is kept, so the singleton holds no
     * Activity.
     */
    fun init(context: Context) = synchronized(lock) { if (preferences != null) return@synchronized
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each build field is cut to a fixed length (48, 64, 20 characters) to bound the length of
        // the device line.
        preferences = prefs; device = "${Build.MANUFACTURER.take(48)} ${Build.MODEL.take(64)} · Android ${Build.VERSION.RELEASE.take(20)} / API ${Build.VERSION.SDK_INT} · ВЕДРО ${BuildConfig.VERSION_NAME}"
        // If any read throws, for example ClassCastException when a key holds another type,
        // restore receives an empty map. Missing booleans and longs arrive as the strings "false"
        // and "0".
        record = CaptureDiagnosticRecord.restore(runCatching {
            mapOf(
                KEY_STAGE to prefs.getString(KEY_STAGE, null),
                KEY_OUTCOME to prefs.getString(KEY_OUTCOME, null),
                KEY_HISTORY to prefs.getString(KEY_HISTORY, null),
                KEY_FAILURE to prefs.getString(KEY_FAILURE, null),
                KEY_RESULT to prefs.getString(KEY_RESULT, null),
                KEY_LOCAL to prefs.getBoolean(KEY_LOCAL, false).toString(),
                KEY_STARTED to prefs.getLong(KEY_STARTED, 0L).toString(),
                KEY_UPDATED to prefs.getLong(KEY_UPDATED, 0L).toString()
            )
        }.getOrDefault(emptyMap()), System.currentTimeMillis())
        record.interruptPreviousAttempt(System.currentTimeMillis())
        // The saved network stage is never read back, so each process starts with network IDLE.
        network = NetworkStage.IDLE
        // commit writes synchronously, so the restored and updated record is on disk before init
        // returns.
        persist(immediate = true)
    }
    fun beginCapture(localTest: Boolean) = synchronized(lock) {
        record.begin(localTest, System.currentTimeMillis())
        persist(immediate = true)
    }

    /**
     * Writes only when the recorded stage actually changes, so duplicate stage reports cause no
     * disk write.
     */
    fun stage(value: Stage) = synchronized(lock) {
        val previous = record.stage
        record.advance(value, System.currentTimeMillis())
        if (record.stage != previous) persist(immediate = true)
    }

    /**
     * Only the code is stored; failureLabel and latestResult turn it into text later.
     */
    fun error(code: String, @Suppress("UNUSED_PARAMETER") message: String) = synchronized(lock) {
        record.fail(code, System.currentTimeMillis())
        persist(immediate = true)
    }
    /**
     * As in stage and end, nothing is written unless the outcome changed.
     */
    fun success() = synchronized(lock) {
        val previous = record.outcome
        record.success(System.currentTimeMillis())
        if (record.outcome != previous) persist(immediate = true)
    }

    fun end() = synchronized(lock) {
        val previous = record.outcome
        record.end(System.currentTimeMillis())
        if (record.outcome != previous) persist(immediate = true)
    }

    /**
     * persist defaults to apply here, so the network stage is written asynchronously and never
     * restored by init.
     */
    fun network(value: NetworkStage) = synchronized(lock) { network = value
        persist() }

    /**
     * The attempt's start time in milliseconds serves as its identifier.
     */
    fun captureAttemptId(): Long = synchronized(lock) { record.started }
    fun isCaptureInProgress(): Boolean = synchronized(lock) { record.outcome == Outcome.RUNNING }
    /**
     * Returns a notice only while the record reports an unacknowledged result id. The nested
     * latestResult call takes the same lock again, which JVM monitors allow.
     */
    fun pendingResult(): ResultNotice? = synchronized(lock) { if (record.pendingResultId() == null) null else latestResult() }
    /**
     * The message is summary() plus, for INTERRUPTED or FAILED, a code line. Example: outcome
     * FAILED with failure "DISPLAY_FAILED" gives title "Ошибка показа экрана" and a last line "Код
     * диагностики: DISPLAY_FAILED"; FAILED with no stored code shows "UNKNOWN".
     */
    fun latestResult(): ResultNotice? = synchronized(lock) {
        val id = record.resultId() ?: return@synchronized null
        // The else title also covers IDLE and RUNNING, where resultId decides whether a notice
        // exists at all.
        val title = when (record.outcome) {
            Outcome.SUCCESS -> "Проверка экрана успешна"
            Outcome.STOPPED -> "Проверка экрана остановлена"
            Outcome.INTERRUPTED -> "Показ экрана прервался"
            else -> "Ошибка показа экрана"
        }
        val fact = when (record.outcome) {
            Outcome.INTERRUPTED -> "REQUEST_INTERRUPTED"
            Outcome.FAILED -> record.failure ?: "UNKNOWN"
            else -> null
        }
        ResultNotice(id, title, listOfNotNull(summary(), fact?.let { "Код диагностики: $it" }).joinToString("\n"))
    }

    /**
     * Writes only when the record reports that the id was accepted.
     */
    fun acknowledgeResult(id: String) = synchronized(lock) { if (record.acknowledgeResult(id)) persist(immediate = true) }

    /**
     * The when is exhaustive over Outcome, so adding an Outcome value needs a new branch here.
     */
    fun captureStatus(): String = synchronized(lock) {
        when (record.outcome) {
            Outcome.SUCCESS -> "Локальная проверка успешна: Android передал кадр. Проверка остановлена; изображение не сохранено."
            Outcome.STOPPED -> "Показ экрана остановлен. Последний этап: ${stageLabel(record.stage)}."
            Outcome.INTERRUPTED -> "Предыдущая попытка прервалась на этапе «${stageLabel(record.stage)}». " +
                "Причина завершения приложения неизвестна; начните новую проверку."
            Outcome.FAILED -> "${failureLabel(record.failure)} Последний этап: ${stageLabel(record.stage)}."
            Outcome.IDLE -> "Показ экрана ещё не проверялся."
            Outcome.RUNNING -> "${if (record.localTest) "Локальная проверка" else "Показ экрана"}: ${stageLabel(record.stage)}."
        }
    }

    /**
     * Lines appear in this order: capture status, stage chain, start time, network, device, with
     * blank parts dropped.
     */
    fun summary(): String = synchronized(lock) {
        val networkLabel = when (network) {
            NetworkStage.IDLE -> "Сеть: сеанс не запущен."
            NetworkStage.CONNECTING -> "Сеть: подключаемся к серверу."
            NetworkStage.WAITING_OPERATOR -> "Сеть: код подключения готов."
            NetworkStage.OPERATOR_PENDING -> "Сеть: ожидаем подтверждение оператора на ТВ."
            NetworkStage.CONNECTED -> "Сеть: оператор подключён."
            NetworkStage.FAILED -> "Сеть: подключение не удалось; причина указана в состоянии сеанса."
            NetworkStage.ENDED -> "Сеть: сеанс завершён."
        }
        // A changed network state cannot alter the last capture stage.
        val stages = record.stages().joinToString(" → ") { stageLabel(it) }
        // No start line is shown while started is 0. The date uses the default locale's short date
        // and medium time format.
        val started = if (record.started > 0) "Попытка: ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(record.started))}" else ""
        listOf(captureStatus(), stages.takeIf { it.isNotBlank() }?.let { "Этапы: $it" }.orEmpty(), started, networkLabel, device)
            .filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * immediate chooses commit, which blocks until written, over apply, which writes in the
     * background. After clear, any null field from export is written as a null string, which
     * removes that key.
     */
    private fun persist(immediate: Boolean = false) {
        val prefs = preferences ?: return
        val encoded = record.export()
        val editor = prefs.edit().clear().putString(KEY_DEVICE, device).putString(KEY_NETWORK, network.name)
        listOf(KEY_STAGE, KEY_OUTCOME, KEY_HISTORY, KEY_FAILURE, KEY_RESULT).forEach { key -> editor.putString(key, encoded[key]) }
        editor.putBoolean(KEY_LOCAL, record.localTest).putLong(KEY_STARTED, record.started).putLong(KEY_UPDATED, record.updated)
        if (immediate) editor.commit() else editor.apply()
    }

    /**
     * null means no stage has been reached in the current attempt.
     */
    private fun stageLabel(stage: Stage?): String = when (stage) {
        null -> "до запуска захвата"
        Stage.REQUESTED -> "запрошено системное разрешение"
        Stage.GRANTED -> "системное разрешение получено"
        Stage.SERVICE_STARTED -> "служба запущена"
        Stage.FOREGROUND_STARTED -> "постоянная служба показа и уведомление запущены"
        Stage.PROJECTION_CREATED -> "Android разрешил захват"
        Stage.DISPLAY_CREATED -> "виртуальный дисплей создан"
        Stage.FIRST_FRAME -> "первый кадр получен"
    }

    /**
     * Codes not listed here, including null, fall back to a generic failure message.
     */
    private fun failureLabel(code: String?): String = when (code) {
        "PERMISSION_CANCELLED", "PERMISSION_DENIED" -> "Показ экрана не разрешён."
        "REQUEST_UNAVAILABLE" -> "Не удалось открыть системное разрешение показа экрана."
        "PERMISSION_ACTIVITY_BLOCKED" -> "Прошивка запретила приложению открыть системное окно разрешения показа экрана."
        "REQUEST_LAUNCH_FAILED" -> "Android не смог запустить системное окно разрешения показа экрана."
        "REQUEST_BUILD_FAILED" -> "Android не смог подготовить запрос разрешения показа экрана."
        "SERVICE_START_FAILED", "SERVICE_FAILED" -> "Не удалось запустить службу показа экрана."
        "FOREGROUND_FAILED" -> "Android не разрешил foreground-службу показа экрана."
        "PROJECTION_FAILED" -> "Android не предоставил захват экрана после подтверждения."
        "PROJECTION_SERVICE_UNAVAILABLE" -> "На телевизоре недоступна системная служба захвата экрана."
        "PROJECTION_STOPPED" -> "Android остановил показ экрана."
        "DISPLAY_FAILED" -> "Android не смог создать виртуальный дисплей."
        "DISPLAY_UNAVAILABLE" -> "Не удалось определить доступный дисплей."
        "FIRST_FRAME_TIMEOUT" -> "Виртуальный дисплей создан, но Android не передал первый кадр вовремя."
        "FRAME_FAILED" -> "Не удалось прочитать кадр экрана."
        "START_TIMEOUT" -> "Android не завершил запуск захвата вовремя."
        "REQUEST_INTERRUPTED" -> "Ожидание разрешения прервано."
        "SESSION_EXPIRED" -> "Этот запрос относится к завершённому сеансу. Начните новый сеанс."
        "PERMISSION_ACTIVITY_MISSING" -> "В прошивке не найдено доступное системное окно разрешения показа экрана."
        else -> "Проверка показа экрана завершилась ошибкой."
    }
}
