/*
 * Tracks one capture attempt as a small state machine: begin opens a RUNNING attempt, advance
 * records stages that only move forward, and fail, success, end or interruptPreviousAttempt settle
 * it into a final outcome. export flattens the state to string pairs and restore rebuilds it,
 * dropping unknown enum names, failure codes outside a fixed set and timestamps outside 1..now. A
 * settled attempt yields a result id built from its start time, outcome, update time and failure.
 * Once that id is acknowledged, pendingResultId stops reporting it.
 */
package ru.braririo.screen.remote

/** Pure transition model for the privacy-safe capture diagnostics contract. */
internal class CaptureDiagnosticRecord {
    companion object {
        /**
         * Only these codes survive: fail maps any other code to UNKNOWN, and restore drops it to
         * null.
         */
        private val ERROR_CODES = setOf(
            "REQUEST_UNAVAILABLE", "PROJECTION_SERVICE_UNAVAILABLE", "REQUEST_BUILD_FAILED",
            "PERMISSION_ACTIVITY_MISSING", "PERMISSION_ACTIVITY_BLOCKED",
            "REQUEST_LAUNCH_FAILED", "PERMISSION_DENIED", "PERMISSION_CANCELLED",
            "REQUEST_INTERRUPTED", "SERVICE_START_FAILED", "SESSION_EXPIRED",
            "SERVICE_FAILED", "FOREGROUND_FAILED", "PROJECTION_FAILED",
            "DISPLAY_FAILED", "START_TIMEOUT", "FIRST_FRAME_TIMEOUT",
            "FRAME_FAILED", "DISPLAY_UNAVAILABLE", "PROJECTION_STOPPED", "UNKNOWN",
        )

        fun restore(
            values: Map<String, String>,
            now: Long,
        ): CaptureDiagnosticRecord = CaptureDiagnosticRecord().also { record ->
            record.stage =
                values["stage"]?.let { runCatching { RemoteDiagnostics.Stage.valueOf(it) }.getOrNull() }
            record.outcome = values["outcome"]
                ?.let { runCatching { RemoteDiagnostics.Outcome.valueOf(it) }.getOrNull() }
                ?: RemoteDiagnostics.Outcome.IDLE
            record.localTest = values["local"] == "true"
            // A timestamp that is zero, negative, non-numeric or later than now reads as 0L; for
            // example started=5000 with now=4000 gives 0.
            record.started = values["started"]?.toLongOrNull()
                ?.takeIf { it in 1..now } ?: 0L
            record.updated = values["updated"]?.toLongOrNull()
                ?.takeIf { it in 1..now } ?: 0L
            record.failure = values["failure"]?.takeIf { it in ERROR_CODES }
            // The raw history is capped at 256 characters and 7 names before parsing. Unknown
            // names are then dropped, and the rest are deduplicated and sorted back into enum
            // order, which is the only order advance can produce.
            val names = values["history"].orEmpty().take(256).split(',')
                .take(7)
            names.mapNotNull { name -> runCatching { RemoteDiagnostics.Stage.valueOf(name) }.getOrNull() }
                .distinct().sortedBy { it.ordinal }
                .forEach { record.stageHistory += it }
            // An outcome with no valid start time cannot form a result id, so it falls back to
            // IDLE.
            if (record.outcome != RemoteDiagnostics.Outcome.IDLE && record.started == 0L) {
                record.outcome = RemoteDiagnostics.Outcome.IDLE
            }
            val acknowledged = values["acknowledged_result"]
            // The acknowledgement is kept only if it still matches the rebuilt result id, so a
            // stale value cannot hide a newer result.
            if (acknowledged == record.resultId()) record.acknowledgedResultId = acknowledged
        }
    }

    var stage: RemoteDiagnostics.Stage? = null
        private set
    var outcome: RemoteDiagnostics.Outcome = RemoteDiagnostics.Outcome.IDLE
        private set
    var localTest = false
        private set
    var started = 0L
        private set
    var updated = 0L
        private set
    var failure: String? = null
        private set
    /**
     * Stages reached in this attempt, in the order advance added them; export and restore carry
     * the list as comma-joined names.
     */
    private val stageHistory = ArrayList<RemoteDiagnostics.Stage>(7)
    /**
     * Result id that has already been acknowledged; pendingResultId hides any result equal to it.
     */
    private var acknowledgedResultId: String? = null

    fun begin(local: Boolean, now: Long) {
        stage = null
        outcome = RemoteDiagnostics.Outcome.RUNNING
        localTest = local
        started = now
        updated = now
        failure = null
        stageHistory.clear()
        acknowledgedResultId = null
    }

    fun advance(next: RemoteDiagnostics.Stage, now: Long) {
        // A next stage whose ordinal is not above the current one is ignored, so the stage never
        // moves backwards.
        if (outcome != RemoteDiagnostics.Outcome.RUNNING) return
        if (stage?.let { next.ordinal <= it.ordinal } == true) return
        stage = next
        updated = now
        if (next !in stageHistory) stageHistory.add(next)
    }

    fun fail(code: String, now: Long) {
        // Unlike the other transitions, fail applies from any outcome and even without begin; it
        // then stamps started so the failure can still yield a result id.
        if (started == 0L) started = now
        failure = code.takeIf { it in ERROR_CODES } ?: "UNKNOWN"
        outcome = RemoteDiagnostics.Outcome.FAILED
        updated = now
    }

    fun success(now: Long) {
        // Success counts only for a local test that reached FIRST_FRAME while still running;
        // otherwise the call does nothing.
        if (outcome == RemoteDiagnostics.Outcome.RUNNING &&
            stage == RemoteDiagnostics.Stage.FIRST_FRAME && localTest
        ) {
            outcome = RemoteDiagnostics.Outcome.SUCCESS
            updated = now
        }
    }

    fun end(now: Long) {
        if (outcome == RemoteDiagnostics.Outcome.RUNNING) {
            outcome = RemoteDiagnostics.Outcome.STOPPED
            updated = now
        }
    }

    fun interruptPreviousAttempt(now: Long) {
        if (outcome == RemoteDiagnostics.Outcome.RUNNING) {
            outcome = RemoteDiagnostics.Outcome.INTERRUPTED
            updated = now
        }
    }

    fun stages(): List<RemoteDiagnostics.Stage> = stageHistory.toList()

    fun resultId(): String? {
        // A result is settled on FAILED or INTERRUPTED, and for local tests also on SUCCESS or
        // STOPPED; a non-local STOPPED gives no id.
        val settled = outcome == RemoteDiagnostics.Outcome.FAILED ||
            outcome == RemoteDiagnostics.Outcome.INTERRUPTED ||
            localTest && (
                outcome == RemoteDiagnostics.Outcome.SUCCESS ||
                    outcome == RemoteDiagnostics.Outcome.STOPPED
                )
        if (!settled || started <= 0L) return null
        // For example, started=1000 failing at 1500 with START_TIMEOUT gives
        // 1000:FAILED:1500:START_TIMEOUT, so any later transition that changes updated also yields
        // a new id.
        return "$started:${outcome.name}:$updated:${failure.orEmpty()}"
    }

    fun pendingResultId(): String? = resultId()?.takeUnless { it == acknowledgedResultId }

    fun acknowledgeResult(id: String): Boolean {
        // Returns true only when id is the current result and has not been acknowledged yet, so a
        // repeated call returns false.
        if (id != resultId() || id == acknowledgedResultId) return false
        acknowledgedResultId = id
        return true
    }

    /**
     * acknowledged_result is written only while it matches the current result id, and is null
     * otherwise.
     */
    fun export(): Map<String, String?> = mapOf(
        "stage" to stage?.name,
        "outcome" to outcome.name,
        "history" to stageHistory.joinToString(",") { it.name },
        "failure" to failure,
        "local" to localTest.toString(),
        "started" to started.toString(),
        "updated" to updated.toString(),
        "acknowledged_result" to acknowledgedResultId?.takeIf { it == resultId() },
    )
}
