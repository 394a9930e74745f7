/*
 * Robolectric tests of the model rules. They cover SleepWidgetPresentation's parsing of date-times
 * and sleep-type lists, WidgetStorage's choice of sleep type, its child-prefixed keys and its
 * per-tracker record list, and TrackerHelper's record text. storage is a getter, so each use asks
 * getInstance again. setUp clears the singleton, so the instance is built with this run's context.
 */
package happy.mom.android.models

import happy.mom.android.record
import happy.mom.android.resetWidgetState
import happy.mom.android.widgetPrefs
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage get() = WidgetStorage.getInstance(context)

    @Before
    fun setUp() = resetWidgetState()

    @Test
    fun widgetDateTimesParseLocalZuluAndOffsetTextAndRejectTheRest() {
        // null, blank text, the word "null" and other unparseable text all give null rather than
        // throwing.
        for (bad in listOf(null, " ", "null", "tomorrow")) assertNull(SleepWidgetPresentation.parseWidgetDateTime(bad))
        val local = LocalDateTime.of(2026, 3, 4, 5, 6, 7)
        assertEquals(local, SleepWidgetPresentation.parseWidgetDateTime("2026-03-04T05:06:07"))
        // Expected values are converted into the JVM's default zone, so the test holds in any
        // zone. Text without an offset is kept as local time. 05:06Z, 10:06+05:00 and 01:06-04:00
        // are the same instant, 05:06 UTC.
        fun inZone(utc: LocalDateTime) = utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        assertEquals(inZone(local), SleepWidgetPresentation.parseWidgetDateTime("2026-03-04T05:06:07Z"))
        assertEquals(inZone(local), SleepWidgetPresentation.parseWidgetDateTime("2026-03-04T10:06:07+05:00"))
        assertEquals(inZone(local), SleepWidgetPresentation.parseWidgetDateTime("2026-03-04T01:06:07-04:00"))
    }

    @Test
    fun sleepTypeListsKeepOnlySleepTypesInVisibleOrderAndFallBackToDefaults() {
        val defaults = listOf(DBRecordType.DAY, DBRecordType.NIGHT, DBRecordType.SETTLING)
        // Text must be a bracketed list. Empty text and a bare word give null, while an empty list
        // gives an empty list. Items are trimmed of spaces and quotes, even doubled quotes, and
        // unknown or empty names are dropped, keeping order.
        assertNull(SleepWidgetPresentation.parseDbRecordTypes(""))
        assertNull(SleepWidgetPresentation.parseDbRecordTypes("night"))
        assertEquals(emptyList<DBRecordType>(), SleepWidgetPresentation.parseDbRecordTypes(" [ ] "))
        assertEquals(listOf(DBRecordType.NIGHT, DBRecordType.DAY),
            SleepWidgetPresentation.parseDbRecordTypes("[ \"night\" , \"\"day\"\", bogus, \"\"]"))
        // With nothing stored the result is the defaults. The first list sets the order, drops
        // non-sleep types such as feeding, and has missing sleep types follow in default order. A
        // second list filters: [day, night] leaves night, day. An empty filter falls back to the
        // defaults.
        assertEquals(defaults, SleepWidgetPresentation.visibleSortedSleepRecordTypes(null, null))
        assertEquals(listOf(DBRecordType.NIGHT, DBRecordType.DAY, DBRecordType.SETTLING),
            SleepWidgetPresentation.visibleSortedSleepRecordTypes("[\"night\",\"feeding\"]", null))
        assertEquals(listOf(DBRecordType.NIGHT, DBRecordType.DAY),
            SleepWidgetPresentation.visibleSortedSleepRecordTypes("[\"night\",\"day\",\"settling\"]", "[\"day\",\"night\"]"))
        assertEquals(defaults, SleepWidgetPresentation.visibleSortedSleepRecordTypes("[\"settling\"]", "[]"))
    }

    @Test
    fun savedSleepTypeFollowsAHintInItsSpanElseTheNightBoundsAndKeepsReadablePendingRecords() {
        // Night bounds from minute 0 to 1439 cover the whole day, so any time gives night.
        widgetPrefs().edit().putInt("sleepNightBeginTime", 0).putInt("sleepNightEndTime", 1439).commit()
        assertEquals("night", storage.defaultSleepRecordType())
        widgetPrefs().edit().putInt("sleepNightBeginTime", 1439).putInt("sleepNightEndTime", 0).commit()
        val now = System.currentTimeMillis()
        // The bounds are then reversed, and a night hint valid from one minute ago to one minute
        // ahead decides. Hint bounds are epoch milliseconds stored as text.
        widgetPrefs().edit().putString("sleepTypeHint", "night").putString("sleepTypeHintFrom", "${now - 60_000}")
            .putString("sleepTypeHintUntil", "${now + 60_000}").commit()
        assertEquals("night", storage.defaultSleepRecordType())
        // The hint ends 30 s ago, so it no longer applies and the midday sleep is saved as day.
        widgetPrefs().edit().putString("sleepTypeHintUntil", "${now - 30_000}").commit()
        val midday = CurrentTrackerStatus(startTime = LocalDateTime.now().withHour(12), endTime = LocalDateTime.now())
        // The entry with only periods and no recordType is dropped when saving. The readable night
        // entry is kept, and the new day record is appended after it.
        widgetPrefs().edit().putString("pendingRecords",
            "[{\"recordType\":\"night\"},{\"periods\":[{\"startDate\":\"2026-12-24T22:00\"}]}]").commit()
        storage.save(midday)
        assertEquals(listOf("night", "day"), storage.pendingRecords.map { it.recordType })
    }

    @Test
    fun childKeysPreferTheCurrentChildAndFallBackToGlobalValues() {
        // c7 has no name of its own yet, so the global babyName is used until c7babyName exists.
        widgetPrefs().edit().putString("babyName", "Global").putString("currentChild", "c7").commit()
        assertEquals("Global", storage.childName)
        widgetPrefs().edit().putString("c7babyName", "Mia").commit()
        assertEquals("Mia", storage.childName)
        // setStatus writes only the c7-prefixed status key and sets c7sleepTrackerStatusSaved to
        // true.
        storage.setStatus(CurrentTrackerStatus().start())
        assertEquals(true, widgetPrefs().contains("c7sleepTrackerStatus") && !widgetPrefs().contains("sleepTrackerStatus"))
        assertEquals(true, widgetPrefs().getBoolean("c7sleepTrackerStatusSaved", false))
    }

    @Test
    fun recordListTakesTheLatestRecordPerTrackerWithPendingOnesFirst() {
        // Toileting keeps only its latest record, hard at 09:00, shown as "Dirty • 09:00". Feeding
        // shows the pending mixFeeding, which is also the newest, with its volume as "90 ml". Cry
        // has no record, so its type is null. Rows follow the first list's order.
        widgetPrefs().edit().putString("recentRecords", JSONArray().put(record("wetToilet", "2026-12-20T08:00"))
            .put(record("hardToilet", "2026-12-20T09:00")).put(record("feeding", "2026-12-20T10:00")).toString()).commit()
        storage.setPendingRecords(listOf(CurrentTrackerStatus(startTime = LocalDateTime.of(2026, 12, 21, 7, 30),
            endTime = LocalDateTime.of(2026, 12, 21, 7, 30), recordType = "mixFeeding", volume = "90", volumeType = "ml")))
        val records = storage.filterAndSortRecords(listOf("toileting", "feeding", "cry"), listOf("feeding", "toileting", "cry"))
        assertEquals(listOf(TrackerType.TOILETING, TrackerType.FEEDING, TrackerType.CRY), records.map { it.trackerType })
        assertEquals(listOf(DBRecordType.HARD_TOILET, DBRecordType.MIX_FEEDING, null), records.map { it.type })
        assertEquals("Dirty • 09:00", records[0].subtitle)
        assertEquals("07:30 • 90 ml", records[1].subtitle)
        // Cry is in the first list but not the second, so no row appears. A tracker must be in
        // both lists.
        assertEquals(emptyList<Record>(), storage.filterAndSortRecords(listOf("cry"), listOf("feeding")))
    }

    @Test
    fun recordTextShowsTimesDurationsVolumesAndPlaceholders() {
        fun text(type: String, start: String, end: String, volume: String? = null, volumeType: String? = null,
                 periods: List<TrackerRecordPeriod> = emptyList()) =
            TrackerHelper.formatRecordText(context, type, start, end, "note", volume, volumeType, periods).second
        // A blank start gives the placeholder "--:--" as the first part and the bare type name as
        // the second.
        assertEquals(Pair("--:--", "night"), TrackerHelper.formatRecordText(context, "night", "", "x", null, null, null))
        // Fractional seconds are ignored. 22:00 to 06:30 the next morning is 8 h 30 min, and the
        // note is appended after a bullet.
        assertEquals("22:00-06:30 • 8 h 30 min • note", text("night", "2026-12-24T22:00:00.999999", "2026-12-25T06:30"))
        // Equal start and end give one time, 07:05, with seconds dropped, after the toilet label.
        assertEquals("Clean • 07:05 • note", text("cleanToilet", "2026-12-25T07:05:10", "2026-12-25T07:05:10"))
        // Only periods that end after they start count: 01:00–02:00 (60 min) and 04:00–04:45 (45
        // min) make 1 h 45 min, not the 3 h 45 min span between 01:00 and 04:45.
        val pauses = listOf(
            TrackerRecordPeriod(LocalDateTime.of(2026, 12, 25, 1, 0), LocalDateTime.of(2026, 12, 25, 2, 0)),
            TrackerRecordPeriod(LocalDateTime.of(2026, 12, 25, 3, 0), LocalDateTime.of(2026, 12, 25, 2, 0)),
            TrackerRecordPeriod(LocalDateTime.of(2026, 12, 25, 4, 0), LocalDateTime.of(2026, 12, 25, 4, 45)))
        assertEquals("01:00-04:45 • 1 h 45 min • note", text("day", "2026-12-25T01:00", "2026-12-25T04:45", periods = pauses))
    }
}
