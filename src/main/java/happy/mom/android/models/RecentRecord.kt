/*
 * Holds one tracker record with parsed dates and turns it into display text: a duration, a
 * clock-time range and a type-dependent title. Duration can be taken from the start–end span or
 * from the summed pause-free periods. intervalAnchorDate picks start or end per type using flags
 * read from WidgetStorage. toJson and fromJson convert the record to and from JSON with ISO
 * date-times, so a stored record can be read back.
 */
package happy.mom.android.models

import java.text.NumberFormat
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class RecentRecord(
    val type: DBRecordType,
    val startDate: LocalDateTime,
    val endDate: LocalDateTime,
    val comments: String,
    val volume: String,
    val volumeType: String,
    val periods: List<TrackerRecordPeriod>,
    val feedingBottleSubtype: String? = null
) {
    /**
     * Counts whole hours plus the leftover minutes (0–59); for example, 90 minutes gives hours 1
     * and minutes 30, which becomes "1 ofLabel 30 minLabel". Any seconds are dropped. A span under
     * one minute, or a negative one, yields an empty string.
     */
    fun duration(ofLabel: String, minLabel: String): String {
        val duration = Duration.between(startDate, endDate)
        val hours = duration.toHours()
        val minutes = duration.toMinutesPart()

        // The numbers are formatted for the device's default locale, so their digits and
        // separators follow the user's settings.
        val nf = NumberFormat.getNumberInstance(Locale.getDefault())
        val parts = mutableListOf<String>()
        if (hours > 0) {
            parts.add("${nf.format(hours)} $ofLabel")
        }
        if (minutes > 0) {
            parts.add("${nf.format(minutes)} $minLabel")
        }
        return parts.joinToString(" ")
    }

    /**
     * Counts only the time inside the periods, so pauses between them are left out. For example,
     * periods 10:00–10:20 and 10:30–10:50 give 40 minutes, while duration() would report 50. With
     * no periods it falls back to the whole start–end span.
     */
    fun durationWithPauses(ofLabel: String, minLabel: String): String {
        val totalDuration = if (periods.isEmpty()) {
            Duration.between(startDate, endDate)
        } else {
            periods.fold(Duration.ZERO) { acc, period ->
                val periodDuration = Duration.between(period.startDate, period.endDate)
                // A period that ends before it starts is skipped rather than subtracted from the
                // total.
                if (!periodDuration.isNegative) acc.plus(periodDuration) else acc
            }
        }
        val hours = totalDuration.toHours()
        val minutes = totalDuration.toMinutesPart()
        val nf = NumberFormat.getNumberInstance(Locale.getDefault())
        val parts = mutableListOf<String>()
        if (hours > 0) {
            parts.add("${nf.format(hours)} $ofLabel")
        }
        if (minutes > 0) {
            parts.add("${nf.format(minutes)} $minLabel")
        }
        return parts.joinToString(" ")
    }

    val durationRange: String
        get() {
            // Uses 24-hour clock times without dates, so a span over midnight reads like
            // 23:30–01:15.
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            val from = startDate.format(formatter)
            val to = endDate.format(formatter)

            return "$from–$to"
        }

    val supportDuration: Boolean
        get() {
            // Only the types listed here report true; every other type reports false.
            return type == DBRecordType.DAY
                    || type == DBRecordType.NIGHT
                    || type == DBRecordType.SETTLING
                    || type == DBRecordType.LEFT_BREAST
                    || type == DBRecordType.RIGHT_BREAST
                    || type == DBRecordType.TWO_BREAST
                    || type == DBRecordType.MOOD_CRY
                    || type == DBRecordType.MOOD_NERVIOUS
                    || type == DBRecordType.MOOD_FUN
                    || type == DBRecordType.MOOD_SLEEPY
                    || type == DBRecordType.ACTIVITIES
                    || type == DBRecordType.BATHING
                    || type == DBRecordType.WALKING
        }

    val title: String
        get() {
            val formatter = DateTimeFormatter.ofPattern("HH:mm")

            // Point-in-time events show only their start time, and measurements show their start
            // date. All other types show the time range.
            return when (type) {
                DBRecordType.WET_TOILET,
                DBRecordType.BOTH_TOILET,
                DBRecordType.HARD_TOILET,
                DBRecordType.CLEAN_TOILET,
                DBRecordType.FEEDING,
                DBRecordType.MIX_FEEDING,
                DBRecordType.LEFT_PUMPING,
                DBRecordType.RIGHT_PUMPING,
                DBRecordType.MEDICINE,
                DBRecordType.CRY -> {
                    startDate.format(formatter)
                }

                DBRecordType.HEIGHT,
                DBRecordType.WEIGHT,
                DBRecordType.HEAD -> {
                    startDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                }

                else -> {
                    durationRange
                }
            }
        }

    /**
     * Опорная дата для расчёта интервала:
     * - грудь (LEFT/RIGHT/TWO_BREAST) → startDate, если feedingIntervalBreastFromStart(), иначе endDate
     * - бутылочка (FEEDING, MIX_FEEDING) → startDate, если feedingIntervalBottleFromStart(), иначе endDate
     * - остальные типы → всегда endDate
     */
    fun intervalAnchorDate(storage: WidgetStorage): LocalDateTime {
        return when (type) {
            DBRecordType.LEFT_BREAST, DBRecordType.RIGHT_BREAST, DBRecordType.TWO_BREAST ->
                if (storage.feedingIntervalBreastFromStart()) startDate else endDate
            DBRecordType.FEEDING, DBRecordType.MIX_FEEDING ->
                if (storage.feedingIntervalBottleFromStart()) startDate else endDate
            else -> endDate
        }
    }

    /**
     * Dates are written in ISO format so that fromJson can parse them back. In org.json, putting a
     * null value removes the key, so a missing feedingBottleSubtype leaves no field.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("type", type.value)
        val dtf = DateTimeFormatter.ISO_DATE_TIME
        o.put("startDate", startDate.format(dtf))
        o.put("endDate", endDate.format(dtf))
        o.put("comments", comments)
        o.put("volume", volume)
        o.put("volumeType", volumeType)
        o.put("feedingBottleSubtype", feedingBottleSubtype)
        val arr = JSONArray()
        for (p in periods) {
            arr.put(p.toJson())
        }
        o.put("periods", arr)
        return o
    }

    companion object {
        /**
         * The periods, type, startDate, endDate and comments fields are required, and
         * getJSONArray/getString throw if any is missing. Volume and volumeType fall back to an
         * empty string.
         */
        fun fromJson(o: JSONObject): RecentRecord {
            val periodsArr = o.getJSONArray("periods")
            val periods = ArrayList<TrackerRecordPeriod>()
            for (i in 0 until periodsArr.length()) {
                TrackerRecordPeriod.fromJson(periodsArr.getJSONObject(i))?.let { periods.add(it) }
            }
            // A type string that matches no known value becomes DAY instead of causing an error.
            val type = DBRecordType.values().firstOrNull { it.value == o.getString("type") } ?: DBRecordType.DAY
            val dtf = DateTimeFormatter.ISO_DATE_TIME
            val startDate = LocalDateTime.parse(o.getString("startDate"), dtf)
            val endDate = LocalDateTime.parse(o.getString("endDate"), dtf)
            val comments = o.getString("comments")
            val volume = o.optString("volume", "")
            val volumeType = o.optString("volumeType", "")
            // Both a missing field (read as an empty string) and the text "null" become a null
            // subtype.
            val feedingBottleSubtype = o.optString("feedingBottleSubtype").takeIf { it.isNotEmpty() && it != "null" }
            return RecentRecord(type, startDate, endDate, comments, volume, volumeType, periods, feedingBottleSubtype)
        }
    }
}
