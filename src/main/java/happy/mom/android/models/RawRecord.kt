/*
 * Holds one record's fields as raw strings; the list of periods defaults to empty.
 */
package happy.mom.android.models

data class RawRecord(val type: String, val startDate: String, val endDate: String, val comments: String?, val volume: String?, val volumeType: String?, val periods: List<TrackerRecordPeriod> = emptyList(), val feedingBottleSubtype: String? = null)
