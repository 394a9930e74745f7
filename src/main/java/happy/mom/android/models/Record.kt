/*
 * Describes one list entry: an optional record type, a tracker type, two texts and an icon id.
 */
package happy.mom.android.models

data class Record(
    val type: DBRecordType?,
    val trackerType: TrackerType,
    val title: String,
    val subtitle: String,
    val iconId: Int
)
