/*
 * Reads and writes widget state in one shared preferences file: pending tracker records, the
 * running timer status, recent records, tracker visibility and order, and night-hour settings.
 * Many keys carry the id stored under "currentChild" as a prefix. `childString` reads fall back to
 * the unprefixed key, but writes go only to the prefixed one. `save` infers a sleep type from the
 * start time, appends to the pending list and rewrites it through `setPendingRecords`.
 * `savedRecords` and `filterAndSortRecords` both merge pending records with stored recent ones.
 * `filterAndSortRecords` picks the newest record for each visible tracker in the given order, or
 * builds a placeholder.
 */
package happy.mom.android.models

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import happy.mom.android.R
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so callers obtain the shared instance through `getInstance`.
 */
class WidgetStorage private constructor(private val context: Context) {
    companion object {
        private const val TAG = "WidgetStorage"
        /**
         * Night bounds are minutes since midnight: 21 * 60 = 1260 is 21:00, and 8 * 60 = 480 is
         * 08:00.
         */
        private const val NIGHT_BEGIN_TIME_DEFAULT = 21 * 60
        private const val NIGHT_END_TIME_DEFAULT = 8 * 60

        @Volatile
        private var instance: WidgetStorage? = null

        /**
         * The first null check skips the lock on the common path, and the second check inside the
         * lock stops two racing threads from each building an instance. The instance holds the
         * application context, not the caller's context.
         */
        fun getInstance(context: Context): WidgetStorage {
            return instance ?: synchronized(this) {
                instance ?: WidgetStorage(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * The preferences are looked up by name on every access instead of being held in a field;
     * Android caches the object per name.
     */
    private val widgetData: SharedPreferences
        get() = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /**
     * An id of "abc" turns "pendingRecords" into "abcpendingRecords". When "currentChild" is
     * missing or empty, the key is returned unchanged.
     */
    private fun childKey(key: String): String {
        val childId = widgetData.getString("currentChild", "") ?: ""
        return "$childId$key"
    }

    /**
     * The value for the current child wins; otherwise the unprefixed global key is read. Null only
     * when neither key exists.
     */
    private fun childString(key: String): String? {
        return widgetData.getString(childKey(key), null)
            ?: widgetData.getString(key, null)
    }

    /**
     * A hint from `SleepWidgetPresentation` that covers the given moment returns immediately;
     * otherwise the time of day is compared with the night bounds. With the defaults, 23:30 is
     * 1410 and ≥ 1260, so night; 07:59 is 479 and ≤ 480, so night; 12:00 is 720, so day.
     */
    private fun detectSleepType(time: LocalDateTime): String {
        SleepWidgetPresentation.sleepTypeHint(
            childString("sleepTypeHint"),
            childString("sleepTypeHintFrom"),
            childString("sleepTypeHintUntil"),
            time.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        )?.let { return it }

        val timeInMinutes = time.hour * 60 + time.minute
        val beginTime = nightBeginTime
        val endTime = nightEndTime
        
        Log.d(TAG, "Detecting sleep type for time: $time, minutes of day: $timeInMinutes")
        Log.d(TAG, "Night begin time: $beginTime, night end time: $endTime")
        
        // Both bounds are inclusive, so 08:00 exactly still counts as night. If begin equals end,
        // only that single minute is night.
        val isNightTime = if (beginTime > endTime) {
            // Night period spans across midnight (e.g., 21:00 to 08:00)
            timeInMinutes >= beginTime || timeInMinutes <= endTime
        } else {
            // Night period is within same day (e.g., 00:00 to 08:00)
            timeInMinutes >= beginTime && timeInMinutes <= endTime
        }
        
        Log.d(TAG, "Is night time: $isNightTime")
        
        return if (isNightTime) DBRecordType.NIGHT.value else DBRecordType.DAY.value
    }

    fun defaultSleepRecordType(): String {
        return detectSleepType(LocalDateTime.now())
    }

    /**
     * This is a read-modify-write of the whole pending list. It also mutates the caller's `status`
     * object when filling in `recordType`. With no start time, `recordType` stays null.
     */
    fun save(status: CurrentTrackerStatus) {
        val currentRecords = pendingRecords.toMutableList()
        
        // If record type isn't explicitly set, detect it based on start time
        if (status.recordType == null && status.startTime != null) {
            status.recordType = detectSleepType(status.startTime!!)
            Log.d(TAG, "Detected sleep type: ${status.recordType} for time ${status.startTime}")
        }
        
        currentRecords.add(status)
        setPendingRecords(currentRecords)
    }

    /**
     * Pending records become `RecentRecord`s: a null type becomes `DAY`, missing dates become now,
     * and null volume fields become "". `save` appends, so reversing puts the most recently saved
     * first. The result is pending records newest first, followed by the stored recent list.
     */
    val savedRecords: List<RecentRecord>
        get() {
            val pending = pendingRecords.map { status ->
                RecentRecord(
                    type = status.recordType?.let { DBRecordType.fromString(it) } ?: DBRecordType.DAY,
                    startDate = status.startTime ?: LocalDateTime.now(),
                    endDate = status.endTime ?: LocalDateTime.now(),
                    comments = status.comment,
                    volume = status.volume ?: "",
                    volumeType = status.volumeType ?: "",
                    periods = status.periods,
                    feedingBottleSubtype = status.feedingBottleSubtype
                )
            }
            // Newest pending records first.
            val orderedPending = if (pending.size <= 1) pending else pending.reversed()
            val jsonString = childString("recentRecords")
            val recent: List<RecentRecord> = try {
                if (jsonString == null) {
                    emptyList()
                } else {
                    val array = JSONArray(jsonString)
                    val result = mutableListOf<RecentRecord>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        result.add(RecentRecord.fromJson(obj))
                    }
                    result
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing recent records", e)
                emptyList()
            }
            return orderedPending + recent
        }

    /**
     * Unlike `savedRecords`, this returns the stored JSON as raw records and leaves parsing to
     * `TrackerHelper`.
     */
    val recentRecords: List<RawRecord>
        get() {
            val jsonString = childString("recentRecords")
            Log.d(TAG, "Recent records JSON: $jsonString") // Debug log
            return TrackerHelper.parseRecentRecords(jsonString)
        }

    /** Latest stored sleep record for wake tracking. */
    val lastSleepRecordForWake: RecentRecord?
        get() {
            // Reads only the child-prefixed key, with no global fallback. A missing value or JSON
            // that fails to parse yields null.
            val jsonString = widgetData.getString(childKey("lastSleepRecordForWake"), null)
                ?: return null
            return try {
                RecentRecord.fromJson(JSONObject(jsonString))
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing last sleep record for wake", e)
                null
            }
        }

    /**
     * Prefers the dedicated wake record. Otherwise it takes the first `DAY` or `NIGHT` entry, so a
     * pending sleep beats stored recent ones. `SETTLING` is not matched.
     */
    val savedSleepRecord: RecentRecord?
        get() = lastSleepRecordForWake ?: savedRecords.find {
            it.type == DBRecordType.DAY || it.type == DBRecordType.NIGHT
        }

    /**
     * A string that fails to parse gives an empty list, and an entry that fails to parse is skipped,
     * so the other entries stay and `save` keeps them when it rebuilds the list from this result.
     */
    val pendingRecords: List<CurrentTrackerStatus>
        get() {
            val jsonString = childString("pendingRecords")
            Log.d(TAG, "Pending records JSON: $jsonString") // Debug log
            return try {
                if (jsonString == null) {
                    emptyList()
                } else {
                    val array = JSONArray(jsonString)
                    val result = mutableListOf<CurrentTrackerStatus>()
                    for (i in 0 until array.length()) {
                        try {
                            val obj = array.getJSONObject(i)
                            result.add(CurrentTrackerStatus.fromJson(obj))
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing pending record $i", e)
                        }
                    }
                    result
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing pending records", e)
                emptyList()
            }
        }

    /**
     * Read from the child-prefixed key only, and true when unset; the bottle variant below follows
     * the same rule.
     */
    fun feedingIntervalBreastFromStart(): Boolean {
        return widgetData.getBoolean(childKey("feedingIntervalBreastFromStart"), true)
    }

    fun feedingIntervalBottleFromStart(): Boolean {
        return widgetData.getBoolean(childKey("feedingIntervalBottleFromStart"), true)
    }

    /**
     * Each status is serialized with `toJson`. The "saved" flag is set in the same edit as the
     * list. `apply` updates the in-memory preferences at once and writes to disk asynchronously.
     */
    fun setPendingRecords(records: List<CurrentTrackerStatus>) {
        val array = JSONArray().apply {
            records.forEach { status ->
                put(status.toJson())
            }
        }
        widgetData.edit()
            .putString(childKey("pendingRecords"), array.toString())
            .putBoolean(childKey("pendingRecordsSaved"), true)
            .apply()
    }

    /**
     * A global key, not per child, that defaults to true.
     */
    val openPaidContent: Boolean
        get() = widgetData.getBoolean("openPaidContent", true)

    /**
     * A missing value or JSON that fails to parse yields a fresh default `CurrentTrackerStatus`,
     * never null.
     */
    val status: CurrentTrackerStatus
        get() {
            val jsonString = childString("sleepTrackerStatus")
            return if (jsonString != null) {
                try {
                    CurrentTrackerStatus.fromJson(JSONObject(jsonString))
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing timer status", e)
                    CurrentTrackerStatus()
                }
            } else {
                CurrentTrackerStatus()
            }
        }

    fun nextSleepAt(): LocalDateTime? {
        return SleepWidgetPresentation.parseNextSleepAt(childString("nextSleepAt"))
    }

    /**
     * Mirrors `setPendingRecords`: it writes the child-prefixed status and its "saved" flag
     * together.
     */
    fun setStatus(status: CurrentTrackerStatus) {
        widgetData.edit()
            .putString(childKey("sleepTrackerStatus"), status.toJson().toString())
            .putBoolean(childKey("sleepTrackerStatusSaved"), true)
            .apply()
    }

    /**
     * A global key. When it is missing, holds an empty array or fails to parse, the ten default
     * trackers are returned, all except `CRY`. So `CRY` shows only when the stored list names it.
     */
    val visibleTrackers: List<String>
        get() {
            val jsonString = widgetData.getString("visibleTrackers", null)
                ?: return listOf(
                    TrackerType.SLEEPING.value,
                    TrackerType.FEEDING.value,
                    TrackerType.BREAST_PUMPING.value,
                    TrackerType.TOILETING.value,
                    TrackerType.MOOD.value,
                    TrackerType.MEASURE.value,
                    TrackerType.MEDICINE.value,
                    TrackerType.WALKING.value,
                    TrackerType.BATHING.value,
                    TrackerType.ACTIVITIES.value
                )
            return try {
                val array = JSONArray(jsonString)
                val trackers = mutableListOf<String>()
                for (i in 0 until array.length()) {
                    trackers.add(array.getString(i))
                }
                if (trackers.isEmpty()) {
                    listOf(
                        TrackerType.SLEEPING.value,
                        TrackerType.FEEDING.value,
                        TrackerType.BREAST_PUMPING.value,
                        TrackerType.TOILETING.value,
                        TrackerType.MOOD.value,
                        TrackerType.MEASURE.value,
                        TrackerType.MEDICINE.value,
                        TrackerType.WALKING.value,
                        TrackerType.BATHING.value,
                        TrackerType.ACTIVITIES.value
                    )
                } else {
                    trackers
                }
            } catch (e: Exception) {
                listOf(
                    TrackerType.SLEEPING.value,
                    TrackerType.FEEDING.value,
                    TrackerType.BREAST_PUMPING.value,
                    TrackerType.TOILETING.value,
                    TrackerType.MOOD.value,
                    TrackerType.MEASURE.value,
                    TrackerType.MEDICINE.value,
                    TrackerType.WALKING.value,
                    TrackerType.BATHING.value,
                    TrackerType.ACTIVITIES.value
                )
            }
        }

    /**
     * When the key is missing, the default order holds eleven values, including `CRY`. A parse
     * failure or an empty stored array gives an empty list, which makes `filterAndSortRecords`
     * return nothing.
     */
    val trackerOrder: List<String>
        get() {
            val jsonString = widgetData.getString("trackerOrder", null)
                ?: return listOf(
                    TrackerType.SLEEPING.value,
                    TrackerType.FEEDING.value,
                    TrackerType.BREAST_PUMPING.value,
                    TrackerType.TOILETING.value,
                    TrackerType.MOOD.value,
                    TrackerType.MEASURE.value,
                    TrackerType.MEDICINE.value,
                    TrackerType.WALKING.value,
                    TrackerType.BATHING.value,
                    TrackerType.ACTIVITIES.value,
                    TrackerType.CRY.value
                )
            return try {
                val array = JSONArray(jsonString)
                val order = mutableListOf<String>()
                for (i in 0 until array.length()) {
                    order.add(array.getString(i))
                }
                order
            } catch (e: Exception) {
                emptyList()
            }
        }

    /**
     * Passes the raw global sleep-specific order and visibility strings through; their parsing is
     * done in `SleepWidgetPresentation`.
     */
    fun visibleSortedSleepRecordTypes(): List<DBRecordType> {
        return SleepWidgetPresentation.visibleSortedSleepRecordTypes(
            widgetData.getString("visibleTrackers_sleeping", null),
            widgetData.getString("trackerOrder_sleeping", null)
        )
    }

    /**
     * Minutes since midnight, stored globally rather than per child. The end value is read the
     * same way.
     */
    val nightBeginTime: Int
        get() = widgetData.getInt("sleepNightBeginTime", NIGHT_BEGIN_TIME_DEFAULT)

    val nightEndTime: Int
        get() = widgetData.getInt("sleepNightEndTime", NIGHT_END_TIME_DEFAULT)

    val childName: String?
        get() = childString("babyName")

    /**
     * Every call overwrites the single global "timerEvent" entry, so only the latest event is
     * kept. The timestamp is epoch milliseconds. Failures are logged and swallowed.
     */
    fun sendTimerEvent(action: String, data: JSONObject?) {
        try {
            val event = JSONObject().apply {
                put("action", action)
                put("timestamp", System.currentTimeMillis())
                if (data != null) {
                    put("data", data)
                }
            }
            widgetData.edit()
                .putString("timerEvent", event.toString())
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error sending timer event", e)
        }
    }

    /**
     * Pending statuses are converted into raw records with ISO local date-time strings, with now
     * used for missing dates and "" for a missing type. They are placed after the recent records
     * so that they take priority in the search below.
     */
    fun filterAndSortRecords(trackerOrder: List<String>, visibleTrackers: List<String>): List<Record> {
        val pendingRecords = pendingRecords.map { status ->
            RawRecord(
                type = status.recordType ?: "",
                startDate = status.startTime?.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) 
                    ?: LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                endDate = status.endTime?.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) 
                    ?: LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                comments = status.comment,
                volume = status.volume,
                volumeType = status.volumeType,
                periods = status.periods,
                feedingBottleSubtype = status.feedingBottleSubtype
            )
        }
        
        val mergedRecords = recentRecords + pendingRecords
        
        // Output order follows `trackerOrder`. A tracker listed there but not visible is dropped,
        // and a visible tracker missing from the order never appears.
        return trackerOrder.mapNotNull { trackerValue ->
            if (!visibleTrackers.contains(trackerValue)) return@mapNotNull null

            // Searching the reversed list returns the last matching entry. That is the last-saved
            // pending record when one exists, otherwise the last stored recent record for this
            // category.
            val record = mergedRecords.reversed().firstOrNull { rec ->
                TrackerType.fromDBRecordType(DBRecordType.fromString(rec.type)).value == trackerValue
            }

            if (record != null) {
                val (text, description) = TrackerHelper.formatRecordText(
                    context, record.type, record.startDate, record.endDate, record.comments, record.volume, record.volumeType, record.periods, this, record.feedingBottleSubtype
                )
                val recordType = DBRecordType.fromString(record.type)
                val type = TrackerType.fromDBRecordType(recordType)
                Record(
                    type = recordType,
                    trackerType = type,
                    title = text,
                    subtitle = description,
                    iconId = TrackerHelper.getIconForRecordType(recordType, record.volumeType)
                )
            } else {
                // Without a record, the tracker gets a placeholder prompt with a null `type`. A
                // tracker value that matches no category falls back to the sleeping prompt.
                val type = TrackerType.fromString(trackerValue)
                val text = when (type) {
                    TrackerType.SLEEPING -> context.getString(R.string.sleep_widget_track_note)
                    TrackerType.FEEDING -> context.getString(R.string.breastfeeding_widget_track_note)
                    TrackerType.TOILETING -> context.getString(R.string.toilet_widget_track_note)
                    TrackerType.MEASURE -> context.getString(R.string.measurements_widget_track_note)
                    TrackerType.BREAST_PUMPING -> context.getString(R.string.pumping_widget_track_note)
                    TrackerType.MOOD -> context.getString(R.string.mood_widget_track_note)
                    TrackerType.MEDICINE -> context.getString(R.string.medicine_widget_track_note)
                    TrackerType.WALKING -> context.getString(R.string.walk_widget_track_note)
                    TrackerType.BATHING -> context.getString(R.string.bath_widget_track_note)
                    TrackerType.ACTIVITIES -> context.getString(R.string.activity_widget_track_note)
                    // For `CRY` the text and description use the same string resource, so both
                    // lines show identical wording.
                    TrackerType.CRY -> context.getString(R.string.widget_track_note_description)
                }
                val description = context.getString(R.string.widget_track_note_description)
                Record(
                    type = null,
                    trackerType = type,
                    title = text,
                    subtitle = description,
                    iconId = TrackerHelper.getIconForTrackerType(type)
                )
            }
        }
    }
}
