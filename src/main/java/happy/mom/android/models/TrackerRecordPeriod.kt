/*
 * Holds one span of time as two LocalDateTime values and converts it to and from a JSON object
 * with "startDate" and "endDate" keys. fromJson parses both values through
 * SleepWidgetPresentation.parseWidgetDateTime. If either fails, it logs the raw value and returns
 * null. Periods built here are summed into durations by TrackerHelper.formatRecordText.
 */
package happy.mom.android.models

import java.time.LocalDateTime
import android.util.Log
import org.json.JSONObject

data class TrackerRecordPeriod(
    var startDate: LocalDateTime,
    var endDate: LocalDateTime
) {
    companion object {
        /**
         * getString throws when either key is missing, and that exception reaches the caller
         * rather than becoming null.
         */
        fun fromJson(json: JSONObject): TrackerRecordPeriod? {
            return SleepWidgetPresentation.parseWidgetDateTime(json.getString("startDate"))?.let {
                startDate ->
                SleepWidgetPresentation.parseWidgetDateTime(json.getString("endDate"))?.let { endDate
                    ->
                    TrackerRecordPeriod(startDate, endDate)
                }
                    ?: run {
                        Log.i("TrackerRecordPeriod", "Invalid period endDate: ${json.optString("endDate")}")
                        return null
                    }
            }
                ?: run {
                    Log.i("TrackerRecordPeriod", "Invalid period startDate: ${json.optString("startDate")}")
                    null
                }
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            // The LocalDateTime ISO text written here parses back with one of the patterns
            // formatRecordText tries.
            put("startDate", startDate.toString())
            put("endDate", endDate.toString())
        }
    }
}
