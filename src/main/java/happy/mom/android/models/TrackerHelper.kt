/*
 * Turns stored tracker records into display text and icon resources. parseRecentRecords reads a
 * JSON array into RawRecord values and builds each record's periods with
 * TrackerRecordPeriod.fromJson. formatRecordText takes one record's fields and returns a
 * Pair: first a relative "time ago" text, then a " • "-joined description whose parts depend on
 * the record type. WidgetStorage settings can move the reference point of the "time ago" text from
 * the end to the start of feeding records. The object keeps no state between calls, so its
 * functions can be called in any order.
 */
package happy.mom.android.models

import android.content.Context
import android.util.Log
import happy.mom.android.R
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object TrackerHelper {
    private const val TAG = "TrackerHelper"

    /**
     * Only the three known keys get a localized label; any other value, including null, gives
     * null, so the caller adds nothing to the description.
     */
    fun feedingBottleSubtypeTitle(context: Context, raw: String?): String? = when (raw) {
        "mix" -> context.getString(R.string.trackers_feeding_bottle_mix)
        "milk" -> context.getString(R.string.trackers_feeding_bottle_milk)
        "water" -> context.getString(R.string.trackers_feeding_bottle_water)
        else -> null
    }

    /**
     * Builds the time part of a mix-feeding line. Equal instants collapse to a single time. Start
     * and end on the same local day give "HH:mm–HH:mm". Otherwise each time gets a medium-style
     * date in front of it. For example, 23:30 on one day to 00:15 on the next gives "<start date>
     * 23:30–<end date> 00:15".
     */
    fun formatMixFeedingTimeRange(
        startDate: Date?,
        endDate: Date?,
        startTimeStr: String,
        endTimeStr: String
    ): String {
        if (startDate == null || endDate == null) {
            // "--:--" is the placeholder formatRecordText uses for an unparsed time, so an unknown
            // end never turns into a range.
            if (startTimeStr != endTimeStr && endTimeStr != "--:--") {
                return "$startTimeStr–$endTimeStr"
            }
            return startTimeStr
        }
        if (startDate.time == endDate.time) {
            return startTimeStr
        }

        val startCal = Calendar.getInstance().apply { time = startDate }
        val endCal = Calendar.getInstance().apply { time = endDate }

        // Year and day-of-year are compared in the default time zone, so even a short span across
        // local midnight counts as two days.
        val sameDay = startCal[Calendar.YEAR] == endCal[Calendar.YEAR] &&
                startCal[Calendar.DAY_OF_YEAR] == endCal[Calendar.DAY_OF_YEAR]

        return if (sameDay) {
            "$startTimeStr–$endTimeStr"
        } else {
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
            val startDateStr = dateFormat.format(startDate)
            val endDateStr = dateFormat.format(endDate)
            "$startDateStr $startTimeStr–$endDateStr $endTimeStr"
        }
    }

    /**
     * Returns Pair(timeAgoText, description). When either date string is empty, or when any step
     * throws, it returns Pair("--:--", type) instead.
     */
    fun formatRecordText(
        context: Context,
        type: String,
        startDateStr: String,
        endDateStr: String,
        comments: String?,
        volume: String?,
        volumeType: String?,
        periods: List<TrackerRecordPeriod> = emptyList(),
        storage: WidgetStorage? = null,
        feedingBottleSubtype: String? = null
    ): Pair<String, String> {
        if (startDateStr.isEmpty() || endDateStr.isEmpty()) {
            Log.d("Tag", "No start or end date")
            return Pair("--:--", type) // Return just the type if no dates
        }

        try {
            val locale = Locale.getDefault()
            // Each string is tried against these patterns in order. A value with fewer time fields
            // fails the longer patterns and falls through to a shorter one. A fractional part is
            // left unread, since SimpleDateFormat would take its digits as milliseconds.
            val formats = listOf(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm", locale)
            )

            var startDate: Date? = null
            var endDate: Date? = null

            // The first pattern that parses wins. Parse failures are swallowed, so a string no
            // pattern accepts leaves the date null rather than ending the whole call.
            for (fmt in formats) {
                try {
                    startDate = fmt.parse(startDateStr)
                    break
                } catch (e: Exception) { }
            }
            for (fmt in formats) {
                try {
                    endDate = fmt.parse(endDateStr)
                    break
                } catch (e: Exception) { }
            }

            // The "HH:mm" pattern gives 24-hour times. A null date becomes the "--:--"
            // placeholder, which formatMixFeedingTimeRange treats as an unknown end.
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val startTimeStr = startDate?.let { timeFormat.format(it) } ?: "--:--"
            val endTimeStr = endDate?.let { timeFormat.format(it) } ?: "--:--"

            if (startTimeStr == "--:--" || endTimeStr == "--:--") {
                Log.d("Tag", "No start or end time $startDateStr $endDateStr")
            }

            // Calculate duration
            var totalMillis = 0L

            if (periods.isEmpty()) {
                // If no periods, use startDate and endDate to calculate duration
                if (endDate != null) {
                    totalMillis = endDate.time - (startDate?.time ?: 0L)
                }
            } else {
                // Calculate duration from periods
                for (period in periods) {
                    // LocalDateTime.toString leaves out seconds when they are zero and prints a
                    // fraction only when it is non-zero, so period strings can need either
                    // pattern.
                    var startDateStr = period.startDate.toString()
                    var endDateStr = period.endDate.toString()

                    var startDate: Date? = null
                    var endDate: Date? = null

                    for (fmt in formats) {
                        try {
                            startDate = fmt.parse(startDateStr)
                            break
                        } catch (_: Exception) {
                        }
                    }

                    for (fmt in formats) {
                        try {
                            endDate = fmt.parse(endDateStr)
                            break
                        } catch (_: Exception) {
                        }
                    }

                    // A period adds time only when both ends parse and the end is after the start;
                    // zero-length or reversed periods add nothing.
                    if (startDate != null && endDate != null) {
                        val periodMillis = endDate.time - startDate.time
                        if (periodMillis > 0) {
                            totalMillis += periodMillis
                        }
                    }
                }
            }

            // The total is split into whole days plus the remaining hours and minutes, and seconds
            // are dropped. For example, 90,061,000 ms gives 1 day, 25 % 24 = 1 hour, and 1501 % 60
            // = 1 minute.
            val days = totalMillis / (24 * 60 * 60 * 1000)
            val hours = (totalMillis / (60 * 60 * 1000)) % 24
            val minutes = (totalMillis / (60 * 1000)) % 60

            val numberFormat = NumberFormat.getNumberInstance(Locale.getDefault())

            // Parts are appended in display order and joined with " • " at the end.
            val description = mutableListOf<String>()

            // Toilet type label first (clean / wet / both / hard)
            when (type) {
                "cleanToilet" -> description.add(context.getString(R.string.segment_control_tracker_toilet_clean))
                "wetToilet" -> description.add(context.getString(R.string.segment_control_tracker_toilet_wet))
                "bothToilet" -> description.add(context.getString(R.string.segment_control_tracker_toilet_both))
                "hardToilet" -> description.add(context.getString(R.string.segment_control_tracker_toilet_hard))
            }

            // Measurement types show the end date as month and day. Point-in-time events show only
            // the start time. Mix feeding uses the range helper. Every other type shows start and
            // end joined by a plain hyphen.
            when (type) {
                "height", "weight", "head" -> {
                    description.add(SimpleDateFormat("MMM d", Locale.getDefault()).format(endDate))
                }
                "feeding", "rightPumping", "leftPumping", "medicine",
                "cleanToilet", "hardToilet", "bothToilet", "wetToilet" -> {
                    description.add(startTimeStr)
                }
                "mixFeeding" -> {
                    description.add(
                        formatMixFeedingTimeRange(
                            startDate,
                            endDate,
                            startTimeStr,
                            endTimeStr
                        )
                    )
                }
                else -> {
                    description.add("$startTimeStr-$endTimeStr")
                }
            }

            // Add volume information separately
            if (type == "mixFeeding" && !volume.isNullOrEmpty()) {
                // Any volumeType other than "ml", including null, is labelled with the ounce unit.
                val volumeUnit = if (volumeType == "ml") {
                    context.getString(R.string.sleep_main_page_pumping_volume_ml)
                } else {
                    context.getString(R.string.sleep_main_page_pumping_volume_ounce)
                }
                description.add("$volume $volumeUnit")
            }

            if (type == "mixFeeding") {
                feedingBottleSubtypeTitle(context, feedingBottleSubtype)?.let {
                    description.add(it)
                }
            }

            // A value comes back only for medicine records whose volumeType carries temperature
            // information, so this adds nothing for other types.
            val tempText = formatTemperature(type, volume, volumeType)
            if (tempText != null) {
                description.add(tempText)
            }

            // Duration is shown only for these types, and only its non-zero units. For example, 2
            // h 0 min shows just the hours part, and a zero total adds no duration at all.
            if (listOf("day", "night", "settling", "leftbreast", "rightbreast", "twoBreast", "moodCry", "moodNervious", "moodFun", "moodSleepy", "activities", "bathing", "walking").contains(type)) {
                val durationParts = mutableListOf<String>()
                if (days > 0) durationParts.add("${numberFormat.format(days)} ${context.getString(R.string.d)}")
                if (hours > 0) durationParts.add("${numberFormat.format(hours)} ${context.getString(R.string.h)}")
                if (minutes > 0) durationParts.add("${numberFormat.format(minutes)} ${context.getString(R.string.min)}")

                if (durationParts.isNotEmpty()) {
                    description.add(durationParts.joinToString(" "))
                }
            }

            if (!comments.isNullOrEmpty()) {
                description.add(comments)
            }

            // Calculate time ago
            val currentTime = System.currentTimeMillis()
            // The record type is mapped to DBRecordType so the feeding sets below can pick the
            // reference time.
            val dbType = DBRecordType.fromString(type)

            val breastFeeding = setOf(
                DBRecordType.LEFT_BREAST,
                DBRecordType.RIGHT_BREAST,
                DBRecordType.TWO_BREAST,
            )
            val bottleFeeding = setOf(
                DBRecordType.FEEDING,
                DBRecordType.MIX_FEEDING,
            )

            // For breast or bottle feeding, a non-null storage decides whether the interval is
            // counted from the start or the end. Every other case measures from the end.
            val recordTime = when {
                storage != null && dbType in breastFeeding -> {
                    if (storage.feedingIntervalBreastFromStart()) startDate?.time else endDate?.time
                }
                storage != null && dbType in bottleFeeding -> {
                    if (storage.feedingIntervalBottleFromStart()) startDate?.time else endDate?.time
                }
                else -> endDate?.time
            }

            // An unknown reference time gives 0, which shows as the "0 minutes" text.
            val timeAgoMillis = if (recordTime != null) {
                currentTime - recordTime
            } else {
                0L
            }

            // Thresholds are 1 minute, 1 hour and 1 day, and values are truncated. For example,
            // 5,400,000 ms gives 1 hour 30 minutes, and 90,000,000 ms gives 1 day. A record in the
            // future gives a negative value, which also lands in the first branch.
            val timeAgoText = when {
                timeAgoMillis < 60000 -> { // Less than 1 minute
                    context.getString(R.string.time_ago, "0 ${context.getString(R.string.time_minutes)}")
                }
                timeAgoMillis < 3600000 -> { // Less than 1 hour
                    val minutes = (timeAgoMillis / 60000).toInt()
                    val minuteText = if (minutes == 1) context.getString(R.string.time_minute) else context.getString(R.string.time_minutes)
                    context.getString(R.string.time_ago, "$minutes $minuteText")
                }
                timeAgoMillis < 86400000 -> { // Less than 1 day
                    val hours = (timeAgoMillis / 3600000).toInt()
                    val minutes = ((timeAgoMillis % 3600000) / 60000).toInt()
                    val hourText = when {
                        hours == 1 -> context.getString(R.string.time_hour)
                        else -> context.getString(R.string.time_hours)
                    }
                    if (minutes > 0) {
                        val minuteText = if (minutes == 1) context.getString(R.string.time_minute) else context.getString(R.string.time_minutes)
                        context.getString(R.string.time_ago, "$hours $hourText $minutes $minuteText")
                    } else {
                        context.getString(R.string.time_ago, "$hours $hourText")
                    }
                }
                else -> {
                    val days = (timeAgoMillis / 86400000).toInt()
                    val dayText = if (days == 1) context.getString(R.string.time_day) else context.getString(R.string.time_days)
                    context.getString(R.string.time_ago, "$days $dayText")
                }
            }

            val descriptionText = description.joinToString(" • ")
            return Pair(timeAgoText, descriptionText)

        } catch (e: Exception) {
            Log.e(TAG, "Error formatting record time: ${e.message}")
            return Pair("--:--", type) // Return just the type if there's an error
        }
    }

    /**
     * Formats medicine temperature value with appropriate unit based on the formatted string
     * @param type The record type
     * @param volume The medicine volume value
     * @param volumeType The formatted string containing temperature information
     * @return Formatted string with temperature unit (°C or °F)
     */
    fun formatTemperature(type: String, volume: String?, volumeType: String?): String? {
        // Check if this is a medicine type with temperature information
        if (type == "medicine" && volumeType?.startsWith("temperature:") == true) {
            // Split the formatted string into parts
            val parts = volumeType.split(":")

            // Get the numeric value from volume parameter
            val value = volume?.replace(',', '.')?.toDoubleOrNull()


            // The string must split into exactly three colon-separated parts, and the volume must
            // parse as a number. A comma is turned into a dot first, so "37,5" parses as 37.5. It
            // is then printed with exactly one fraction digit in the default locale.
            if (parts.size == 3 && value != null) {
                val formatter = NumberFormat.getNumberInstance().apply {
                    minimumFractionDigits = 1
                    maximumFractionDigits = 1
                }
                val formattedValue = formatter.format(value)

                // Extract unit type from the formatted string
                val units = parts[1]
                // Determine unit symbol based on the units type
                val unit = if (units == "fahrenheit") "°F" else "°C"
                return "$formattedValue $unit"
            }
        }
        return null
    }


    /**
     * The when is used as an expression over the enum, so adding a DBRecordType constant will not
     * compile until it is mapped here. For medicine, the same "temperature:" prefix test as
     * formatTemperature picks between two icons.
     */
    fun getIconForRecordType(type: DBRecordType, volumeType: String? = null): Int {
        return when(type) {
            DBRecordType.DAY -> R.drawable.tracker_day
            DBRecordType.NIGHT -> R.drawable.tracker_night
            DBRecordType.SETTLING -> R.drawable.tracker_settling
            DBRecordType.LEFT_BREAST -> R.drawable.tracker_leftbreast
            DBRecordType.RIGHT_BREAST -> R.drawable.tracker_rightbreast
            DBRecordType.FEEDING -> R.drawable.tracker_feeding
            DBRecordType.MIX_FEEDING -> R.drawable.tracker_mixfeeding
            DBRecordType.LEFT_PUMPING -> R.drawable.tracker_leftpumping
            DBRecordType.RIGHT_PUMPING -> R.drawable.tracker_rightpumping
            DBRecordType.TWO_BREAST -> R.drawable.tracker_twobreast
            DBRecordType.WET_TOILET -> R.drawable.tracker_wettoilet
            DBRecordType.HARD_TOILET -> R.drawable.tracker_hardtoilet
            DBRecordType.BOTH_TOILET -> R.drawable.tracker_bothtoilet
            DBRecordType.CLEAN_TOILET -> R.drawable.tracker_cleantoilet
            DBRecordType.WEIGHT, DBRecordType.HEIGHT, DBRecordType.HEAD -> R.drawable.tracker_measure
            DBRecordType.MEDICINE -> if (volumeType?.startsWith("temperature:") == true) {
                R.drawable.tracker_medicine
            } else {
                R.drawable.tracker_health_medicine
            }
            DBRecordType.WALKING -> R.drawable.tracker_walking
            DBRecordType.BATHING -> R.drawable.tracker_bathing
            DBRecordType.ACTIVITIES -> R.drawable.tracker_activities
            DBRecordType.MOOD_CRY -> R.drawable.tracker_moodcry
            DBRecordType.MOOD_NERVIOUS -> R.drawable.tracker_moodnervious
            DBRecordType.MOOD_FUN -> R.drawable.tracker_moodfun
            DBRecordType.MOOD_SLEEPY -> R.drawable.tracker_moodsleepy
            DBRecordType.CRY -> R.drawable.tracker_cry
        }
    }

    /**
     * The when is exhaustive over TrackerType, so a new constant must get an icon here before the
     * code compiles.
     */
    fun getIconForTrackerType(type: TrackerType): Int {
        return when(type) {
            TrackerType.SLEEPING -> R.drawable.tracker_sleeping
            TrackerType.FEEDING -> R.drawable.tracker_feed_outline
            TrackerType.TOILETING -> R.drawable.tracker_toileting
            TrackerType.MEASURE -> R.drawable.tracker_measure
            TrackerType.BREAST_PUMPING -> R.drawable.tracker_pumping_outline
            TrackerType.MOOD -> R.drawable.tracker_mood
            TrackerType.MEDICINE -> R.drawable.tracker_health
            TrackerType.WALKING -> R.drawable.tracker_walking
            TrackerType.BATHING -> R.drawable.tracker_bathing
            TrackerType.ACTIVITIES -> R.drawable.tracker_activities
            TrackerType.CRY -> R.drawable.tracker_cry
        }
    }

    /**
     * A null input gives an empty list. One malformed element aborts the whole parse and also
     * gives an empty list, never a partial one.
     */
    @Suppress("UNCHECKED_CAST")
    fun parseRecentRecords(recentRecordsJson: String?): List<RawRecord> {
        if (recentRecordsJson == null) {
            return emptyList()
        }

        return try {
            val records = mutableListOf<RawRecord>()
            val jsonArray = JSONArray(recentRecordsJson)

            for (i in 0 until jsonArray.length()) {
                val recordJson = jsonArray.getJSONObject(i)
                
                // Parse periods array
                val periods = mutableListOf<TrackerRecordPeriod?>()
                // A missing "periods" key leaves the list empty, so formatRecordText falls back to
                // using the start and end dates for the duration.
                if (recordJson.has("periods")) {
                    val periodsArray = recordJson.getJSONArray("periods")
                    for (j in 0 until periodsArray.length()) {
                        val periodJson = periodsArray.getJSONObject(j)
                        // fromJson returns null for a period whose dates fail to parse, and each
                        // result is added as it is.
                        val period = TrackerRecordPeriod.fromJson(periodJson)
                        periods.add(period)
                    }
                }

                // getString throws when "type", "startDate" or "endDate" is missing, so those keys
                // are required. The optional fields use null when absent.
                records.add(
                    RawRecord(
                        type = recordJson.getString("type"),
                        startDate = recordJson.getString("startDate"),
                        endDate = recordJson.getString("endDate"),
                        comments = recordJson.optString("comments", null),
                        volume = recordJson.optString("volume", null),
                        volumeType = recordJson.optString("volumeType", null),
                        periods = periods as List<TrackerRecordPeriod>,
                        feedingBottleSubtype = TrackerTypesKt.optNullableString(recordJson, "feedingBottleSubtype"),
                    )
                )
            }
            records
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing records: ${e.message}")
            emptyList()
        }
    }
}
