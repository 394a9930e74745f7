/*
 * Holds the mutable state of one tracker session and measures how long it has run. A session
 * begins with start, alternates pause and continueAfterPause, and ends with stop. Each pause
 * closes the open stretch into a TrackerRecordPeriod. A non-null currentStart marks a stretch that
 * is running, and a non-null endTime marks a session that is paused or finished. duration adds the
 * closed periods to any running stretch, and pausesCount reads the same list. Every mutator
 * changes this instance and returns it for chaining, and toJson and fromJson carry the state
 * through a JSONObject.
 */
package happy.mom.android.models

import java.time.Duration
import java.time.LocalDateTime
import java.util.UUID

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * startTime is the session start, and endTime is non-null while paused or stopped. currentStart is
 * where the stretch running since the last resume began, and it stays null until the first resume.
 */
data class CurrentTrackerStatus(
    var startTime: LocalDateTime? = null,
    var endTime: LocalDateTime? = null,
    var currentStart: LocalDateTime? = null,
    var recordType: String? = null,
    var comment: String = "",
    var volume: String? = null,
    var volumeType: String? = null,
    var periods: MutableList<TrackerRecordPeriod> = mutableListOf(),
    var localId: String? = null,
    var feedingBottleSubtype: String? = null,
    var isSessionEnded: Boolean = false
) {
    /**
     * Returns the session to not started but gives it a fresh localId; volume and volumeType are
     * left as they were.
     */
    fun reset(): CurrentTrackerStatus {
        localId = UUID.randomUUID().toString()
        startTime = null
        currentStart = null
        endTime = null
        comment = ""
        recordType = null
        feedingBottleSubtype = null
        periods.clear()
        isSessionEnded = false
        return this
    }

    /**
     * Begins a new session at the current time with a fresh localId, keeping recordType, comment,
     * volume, volumeType and feedingBottleSubtype.
     */
    fun start(): CurrentTrackerStatus {
        localId = UUID.randomUUID().toString()
        startTime = LocalDateTime.now()
        currentStart = null
        endTime = null
        periods.clear()
        isSessionEnded = false
        return this
    }

    fun pause(): CurrentTrackerStatus {
        // Before any resume currentStart is null, so the first closed stretch runs from startTime;
        // later ones run from the last resume.
        val begin = currentStart ?: startTime
        endTime = LocalDateTime.now()
        // If the session was never started, only endTime is set and no period is added.
        if (begin != null) {
            periods.add(
                TrackerRecordPeriod(
                    startDate = begin,
                    endDate = endTime!!
                )
            )
            currentStart = null
        }
        return this
    }

    fun continueAfterPause(): CurrentTrackerStatus {
        // A last period whose end lies in the future, such as one given a later end by
        // updateEndTime, is cut back to now. Its start is also pulled to now if it would otherwise
        // fall after the end.
        if (periods.isNotEmpty() && periods.last().endDate.isAfter(LocalDateTime.now())) {
            periods.last().endDate = LocalDateTime.now()
            if (periods.last().startDate.isAfter(periods.last().endDate)) {
                periods.last().startDate = periods.last().endDate
            }
        }
        currentStart = LocalDateTime.now()
        endTime = null
        return this
    }

    /**
     * Example: start at 10:00 and stop at 10:30 with no pause gives one period, 10:00 to 10:30,
     * which is then dropped, so duration falls back to startTime to endTime, 30 minutes. With a
     * pause in between, two or more periods remain and are summed. isSessionEnded is not set here.
     */
    fun stop(): CurrentTrackerStatus {
        if (endTime == null) {
            pause()
        }
        if (periods.size == 1) {
            periods.clear()
        }
        return this
    }

    /**
     * Clearing the whole pause history makes duration measure from startTime to now again, as if
     * no pause had happened.
     */
    fun continueAndResetPause(): CurrentTrackerStatus {
        currentStart = null
        endTime = null
        periods.clear()
        return this
    }

    val isStarted: Boolean
        get() = startTime != null
    /**
     * Paused and stopped both show as a non-null endTime, so isPlaying is false in either case.
     */
    val isPaused: Boolean
        get() = endTime != null
    val isPlaying: Boolean
        get() = isStarted && !isPaused
    val isSettling: Boolean
        get() = recordType == DBRecordType.SETTLING.value

    /**
     * When exactly one period exists, it is rebuilt to span the new start to the current endTime,
     * and dropped if either is null. With zero or several periods the list is left alone.
     */
    fun updateStartTime(startTime: LocalDateTime?): CurrentTrackerStatus {
        this.startTime = startTime
        val currentEndTime = this.endTime
        if (periods.size == 1) {
            if (startTime != null && currentEndTime != null) {
                this.periods = mutableListOf(
                    TrackerRecordPeriod(
                        startDate = startTime,
                        endDate = currentEndTime
                    )
                )
            } else {
                periods.clear()
            }
        }
        return this
    }

    /**
     * Mirrors updateStartTime: a single period is rebuilt to span the current startTime to the new
     * end, or dropped if either is null.
     */
    fun updateEndTime(endTime: LocalDateTime?): CurrentTrackerStatus {
        this.endTime = endTime
        val currentStartTime = this.startTime
        if (periods.size == 1) {
            if (currentStartTime != null && endTime != null) {
                this.periods = mutableListOf(
                    TrackerRecordPeriod(
                        startDate = currentStartTime,
                        endDate = endTime
                    )
                )
            } else {
                periods.clear()
            }
        }
        return this
    }

    /**
     * Times are written through LocalDateTime.toString. isSessionEnded is written only when true,
     * and fromJson reads it back as false when absent.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("startTime", startTime?.toString())
        json.put("endTime", endTime?.toString())
        json.put("currentStart", currentStart?.toString())
        json.put("recordType", recordType)
        json.put("comment", comment)
        json.put("volume", volume)
        json.put("volumeType", volumeType)
        val periodsJson = JSONArray()
        for (item in periods) {
            periodsJson.put(item.toJson())
        }
        json.put("periods", periodsJson)
        json.put("localId", localId)
        json.put("feedingBottleSubtype", feedingBottleSubtype)
        if (isSessionEnded) {
            json.put("isSessionEnded", true)
        }
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): CurrentTrackerStatus {
            val startRaw = SleepWidgetPresentation.parseWidgetDateTime(json.optString("startTime"))
            val endRaw = SleepWidgetPresentation.parseWidgetDateTime(json.optString("endTime"))
            val currentRaw = SleepWidgetPresentation.parseWidgetDateTime(json.optString("currentStart"))
            // optString gives an empty string for a missing key, and the literal text "null" is
            // treated the same way, so both become null.
            val recordTypeRaw = json.optString("recordType").takeIf { it.isNotEmpty() && it != "null" }
            val commentRaw = json.optString("comment", "")
            val volumeRaw = json.optString("volume").takeIf { it.isNotEmpty() && it != "null" }
            val volumeTypeRaw = json.optString("volumeType").takeIf { it.isNotEmpty() && it != "null" }
            val periodsJson = json.optJSONArray("periods")
            val parsedPeriods = mutableListOf<TrackerRecordPeriod>()
            if (periodsJson != null) {
                for (i in 0 until periodsJson.length()) {
                    // getJSONObject throws JSONException when an element is not an object, so one
                    // bad period fails the whole parse.
                    TrackerRecordPeriod.fromJson(periodsJson.getJSONObject(i))?.let { parsedPeriods.add(it) }
                }
            }
            return CurrentTrackerStatus(
                startTime = startRaw,
                endTime = endRaw,
                currentStart = currentRaw,
                recordType = recordTypeRaw,
                comment = commentRaw,
                volume = volumeRaw,
                volumeType = volumeTypeRaw,
                periods = parsedPeriods,
                localId = json.optString("localId").takeIf { it.isNotEmpty() && it != "null" },
                feedingBottleSubtype = json.optString("feedingBottleSubtype")
                    .takeIf { it.isNotEmpty() && it != "null" },
                isSessionEnded = json.optBoolean("isSessionEnded", false)
            )
        }
    }

    fun update(status: CurrentTrackerStatus): CurrentTrackerStatus {
        startTime = status.startTime
        endTime = status.endTime
        currentStart = status.currentStart
        recordType = status.recordType
        comment = status.comment
        volume = status.volume
        volumeType = status.volumeType
        // The list is copied, so later pause or clear calls here leave status's list unchanged,
        // but the TrackerRecordPeriod objects themselves are shared.
        periods = status.periods.toMutableList()
        localId = status.localId
        feedingBottleSubtype = status.feedingBottleSubtype
        isSessionEnded = status.isSessionEnded
        return this
    }

    /**
     * Without periods the session is one stretch from startTime to endTime, or to now while
     * running, and zero if never started. Otherwise each period is clamped to the session bounds,
     * only positive parts count, and the stretch since currentStart is added. Example: start
     * 10:00, pause 10:20, resume 10:30, now 10:45 gives 20 + 15 = 35 minutes.
     */
    fun duration(now: LocalDateTime): Duration {
        return if (periods.isEmpty()) {
            val start = startTime ?: return Duration.ZERO
            Duration.between(start, endTime ?: now)
        } else {
            var total = Duration.ZERO
            for (period in periods) {
                // Each period is clamped to the session's start and end before summing
                val portion = Duration.between(
                    coerceIn(period.startDate, startTime, endTime),
                    coerceIn(period.endDate, startTime, endTime)
                )
                if (portion.isPositive()) {
                    total += portion
                }
            }
            currentStart?.let {
                total += Duration.between(it, endTime ?: now)
            }
            total
        }
    }

    /**
     * Reads the clock on every access, so two reads can differ while the session runs.
     */
    val duration: Duration
        get() = duration(LocalDateTime.now())

    /**
     * A finished, non-running session counts the gaps between its periods, so three periods give
     * two pauses. Otherwise each period counts, since each was closed by a pause. With no periods
     * it reports one when not playing and zero while playing.
     */
    val pausesCount: Int
        get() {
            if (isSessionEnded && !isPlaying) {
                return max(0, periods.size - 1)
            }
            if (periods.isNotEmpty()) {
                return periods.size
            }
            return if (!isPlaying) 1 else 0
        }
}

/**
 * Clamps date into the range from minDate to maxDate and skips any bound that is null. The max
 * check runs last, so if minDate is after maxDate the result is maxDate.
 */
fun coerceIn(date: LocalDateTime, minDate: LocalDateTime?, maxDate: LocalDateTime?): LocalDateTime {
    var result = date
    if (minDate != null && result.isBefore(minDate)) {
        result = minDate
    }
    if (maxDate != null && result.isAfter(maxDate)) {
        result = maxDate
    }
    return result
}

/**
 * True only for a strictly positive length, so duration skips zero-length and reversed periods.
 */
fun Duration.isPositive(): Boolean = !isNegative && !isZero
