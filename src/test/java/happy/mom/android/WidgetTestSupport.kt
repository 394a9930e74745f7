package happy.mom.android

import android.content.Context
import android.content.SharedPreferences
import happy.mom.android.models.CurrentTrackerStatus
import happy.mom.android.models.WidgetStorage
import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** WidgetStorage keeps the first test's context and the refresh loop its flag: start each test afresh. */
fun resetWidgetState() {
    WidgetStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    TimerWidgetUpdateReceiver.stopUpdates()
}

fun widgetPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

/** Stores a timer that started `ago` before now, as the Flutter side writes it. */
fun storeStatus(ago: Duration, recordType: String = "day", paused: Boolean = false, key: String = "sleepTrackerStatus") {
    val status = CurrentTrackerStatus(
        startTime = LocalDateTime.now().minus(ago),
        endTime = if (paused) LocalDateTime.now() else null,
        recordType = recordType
    )
    widgetPrefs().edit().putString(key, status.toJson().toString()).commit()
}

/** A record as the Flutter side stores it in "recentRecords". */
fun record(type: String, start: String, end: String = start): JSONObject =
    JSONObject().put("type", type).put("startDate", start).put("endDate", end)
