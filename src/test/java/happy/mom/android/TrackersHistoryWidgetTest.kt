/*
 * A Robolectric test that runs TrackersHistoryWidget end to end. It stores records and tracker
 * lists in "HomeWidgetPreferences", places the widget, and builds the list rows as a host would,
 * from TrackersHistoryWidgetService's factory, reduced to "title | subtitle". It then checks that
 * both the widget update broadcast and a saved sleep timer make the placed widget redraw with
 * current data.
 */
package happy.mom.android

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackersHistoryWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun setUp() = resetWidgetState()

    /** The rows the host gets from the widget's service, as "title | subtitle". */
    private fun rows(): List<String> {
        val factory = Robolectric.buildService(TrackersHistoryWidgetService::class.java).create().get()
            .onGetViewFactory(Intent())
        factory.onCreate()
        return (0 until factory.count).map { position ->
            val row = factory.getViewAt(position).apply(context, FrameLayout(context))
            row.findViewById<TextView>(R.id.record_title)!!.text.toString() + " | " +
                row.findViewById<TextView>(R.id.record_subtitle)!!.text
        }
    }

    @Test
    fun placedWidgetListsTheNewestRecordOfEachVisibleTrackerAndRefreshes() {
        // The visible trackers are feeding, sleeping and cry. They are listed in trackerOrder:
        // sleeping, cry, feeding. Mood is not visible, so it gets no row. The sleeping row comes
        // from the night record: 22:00 to 06:30 is 8 h 30 min. Cry has no record, so both texts
        // are the placeholder. The feeding record has equal start and end, so it shows one time,
        // 07:15.
        widgetPrefs().edit()
            .putString("recentRecords", JSONArray().put(record("night", "2026-12-24T22:00:00", "2026-12-25T06:30:00"))
                .put(record("feeding", "2026-12-25T07:15:00", "2026-12-25T07:15:00")).toString())
            .putString("visibleTrackers", "[\"feeding\",\"sleeping\",\"cry\"]")
            .putString("trackerOrder", "[\"sleeping\",\"cry\",\"feeding\",\"mood\"]").commit()
        // Fresh views on every update make each redraw a new object, which assertNotSame can
        // detect.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(TrackersHistoryWidget::class.java, R.layout.trackers_history_widget)
        val drawn = rows()
        assertEquals(3, drawn.size)
        assertEquals(true, drawn[0].endsWith(" | 22:00-06:30 • 8 h 30 min"))
        assertEquals("Tap to add a record | Tap to add a record", drawn[1])
        assertEquals(true, drawn[2].endsWith(" | 07:15"))

        val before = widgets.getViewFor(id)
        // An explicit ACTION_UPDATE_WIDGET broadcast to the update receiver redraws the placed
        // widget.
        context.sendBroadcast(Intent(context, TrackersHistoryWidgetUpdateReceiver::class.java)
            .setAction("happy.mom.android.ACTION_UPDATE_WIDGET"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(before, widgets.getViewFor(id))

        // A 90-minute sleep timer saved through the timer receiver also redraws this widget. It
        // becomes the sleeping row, and 90 min reads as 1 h 30 min.
        storeStatus(Duration.ofMinutes(90))
        val beforeSave = widgets.getViewFor(id)
        context.sendBroadcast(Intent(context, TimerWidgetActionReceiver::class.java).setAction(TimerWidget.ACTION_SAVE_TIMER))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(beforeSave, widgets.getViewFor(id))
        assertEquals(true, rows()[0].endsWith(" • 1 h 30 min"))
    }
}
