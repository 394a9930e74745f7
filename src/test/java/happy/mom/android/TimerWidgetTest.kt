/*
 * Robolectric tests of TimerWidget. They check how it draws the timer status stored in
 * "HomeWidgetPreferences", what its buttons write back, how stop clears scheduled notifications,
 * and the redraw loop that the update broadcast starts. Each test writes prefs through the
 * WidgetTestSupport helpers, places a widget through the shadow AppWidgetManager, then clicks
 * views in the view that shadow last received, or idles the main looper so queued broadcasts and
 * timed redraws run. setUp clears the WidgetStorage singleton and stops the update loop, so no
 * timer state carries over between tests.
 */
package happy.mom.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dexterous.flutterlocalnotifications.ScheduledNotificationReceiver
import happy.mom.android.models.DBRecordType
import happy.mom.android.models.RecentRecord
import happy.mom.android.models.WidgetStorage
import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TimerWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun setUp() = resetWidgetState()

    private fun text(id: Int, viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
    private fun shown(id: Int, viewId: Int) = widgets.getViewFor(id).findViewById<View>(viewId)!!.visibility == View.VISIBLE
    private fun click(id: Int, viewId: Int) {
        widgets.getViewFor(id).findViewById<View>(viewId)!!.performClick()
        // Clicks fire PendingIntents whose broadcasts run on the main looper. Idling delivers
        // them, so the widget has redrawn before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun drawsRunningPausedSettlingAndStoppedStates() {
        // With currentChild set to c1, the c1-prefixed name wins over the global babyName, and the
        // status is read from c1sleepTrackerStatus.
        widgetPrefs().edit().putString("currentChild", "c1").putString("c1babyName", "Mia")
            .putString("babyName", "Other").commit()
        storeStatus(Duration.ofHours(1), key = "c1sleepTrackerStatus")
        val id = widgets.createWidget(TimerWidget::class.java, R.layout.timer_widget)
        assertEquals("Mia", text(id, R.id.child_name))
        // The timer started one hour ago, so the clock reads 01:00:ss. Only the prefix is checked,
        // because seconds may pass during the test.
        assertTrue(text(id, R.id.current_time).startsWith("01:00:"))
        assertTrue(shown(id, R.id.running_state_container) && shown(id, R.id.pause_timer_button))
        assertTrue(!shown(id, R.id.stopped_state_container) && !shown(id, R.id.play_timer_button))

        // storeStatus marks a timer paused by giving it an end time of now. The clock text then
        // takes the paused colour.
        storeStatus(Duration.ofMinutes(5), paused = true, key = "c1sleepTrackerStatus")
        click(id, R.id.reload_button)
        assertTrue(shown(id, R.id.play_timer_button) && !shown(id, R.id.pause_timer_button))
        assertEquals(context.getColor(R.color.widget_text_paused), widgets.getViewFor(id)
            .findViewById<TextView>(R.id.current_time)!!.currentTextColor)

        // A settling timer shows the button to start sleep from settling and hides the pauses
        // text.
        storeStatus(Duration.ofMinutes(5), recordType = "settling", key = "c1sleepTrackerStatus")
        click(id, R.id.reload_button)
        assertTrue(shown(id, R.id.start_sleep_from_settling_button) && !shown(id, R.id.current_pauses))

        // With no status the widget falls back to the stopped state. Two visible sleeping types
        // swap the single start button for the dual buttons. The next-sleep time 21:05:40 is shown
        // to the minute, as 21:05.
        widgetPrefs().edit().remove("c1sleepTrackerStatus").putString("c1nextSleepAt", "2026-01-01T21:05:40")
            .putString("visibleTrackers_sleeping", "[\"settling\",\"night\"]").commit()
        click(id, R.id.reload_button)
        assertTrue(shown(id, R.id.stopped_state_container) && shown(id, R.id.dual_start_buttons))
        assertTrue(!shown(id, R.id.start_timer_button) && !shown(id, R.id.running_state_container))
        assertEquals("Next sleep at ✦21:05", text(id, R.id.next_sleep_badge))
        // The stopped card is titled "Track sleep" when no last sleep record is stored.
        assertEquals("Track sleep", text(id, R.id.last_record_title))
    }

    /**
     * Reads the action of the JSON most recently written under "timerEvent". The !! fails the test
     * if nothing was written.
     */
    private fun lastEvent() = JSONObject(widgetPrefs().getString("timerEvent", null)!!).getString("action")

    @Test
    fun buttonsChangeTheTimerOnlyWhilePaidContentIsOpen() {
        // While openPaidContent is false, start changes nothing: the widget stays stopped, no
        // timerEvent is written, and nothing is logged under HomeWidgetBackgroundWorker.
        widgetPrefs().edit().putBoolean("openPaidContent", false).commit()
        val id = widgets.createWidget(TimerWidget::class.java, R.layout.timer_widget)
        click(id, R.id.start_primary_button)
        assertTrue(shown(id, R.id.stopped_state_container))
        assertNull(widgetPrefs().getString("timerEvent", null))
        assertTrue(ShadowLog.getLogsForTag("HomeWidgetBackgroundWorker").isEmpty())

        // Once openPaidContent is true, the same button starts the timer, writes "start" and logs
        // one message carrying the sleep-schedule URI.
        widgetPrefs().edit().putBoolean("openPaidContent", true).commit()
        click(id, R.id.start_primary_button)
        assertTrue(shown(id, R.id.running_state_container) && shown(id, R.id.pause_timer_button))
        assertEquals("start", lastEvent())
        assertEquals(listOf("uri_data sprouty://sleep-schedule"),
            ShadowLog.getLogsForTag("HomeWidgetBackgroundWorker").map { it.msg })
        click(id, R.id.pause_timer_button)
        assertEquals("pause", lastEvent())
        assertTrue(shown(id, R.id.play_timer_button))
        click(id, R.id.play_timer_button)
        assertEquals("resume", lastEvent())
        assertTrue(shown(id, R.id.pause_timer_button))
        // Save ends the run and queues exactly one record in pendingRecords. The last-record text
        // then shows a start–end range.
        click(id, R.id.save_timer_button)
        assertEquals("save", lastEvent())
        assertTrue(shown(id, R.id.stopped_state_container))
        assertEquals(1, JSONArray(widgetPrefs().getString("pendingRecords", null)).length())
        assertTrue(text(id, R.id.last_record_details).contains("–"))

        // The secondary start button opens a settling timer. Switching it to sleep writes "start",
        // and pendingRecords grows to two.
        click(id, R.id.start_secondary_button)
        assertTrue(shown(id, R.id.start_sleep_from_settling_button))
        click(id, R.id.start_sleep_from_settling_button)
        assertEquals("start", lastEvent())
        assertEquals(2, JSONArray(widgetPrefs().getString("pendingRecords", null)).length())
        assertTrue(shown(id, R.id.pause_timer_button))
        click(id, R.id.remove_timer_button)
        assertEquals("delete", lastEvent())
        assertTrue(shown(id, R.id.stopped_state_container))
        // Seven log lines, one for each click made while paid content was open: start, pause,
        // resume, save, secondary start, start from settling and remove.
        assertEquals(7, ShadowLog.getLogsForTag("HomeWidgetBackgroundWorker").size)
    }

    @Test
    fun stopCancelsOnlySleepScheduleNotifications() {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        // This alarm uses the same request code and receiver as a scheduled notification. It is
        // already gone after stop, so stop cancels it through an equal PendingIntent.
        val scheduled = PendingIntent.getBroadcast(context, 12001,
            Intent(context, ScheduledNotificationReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // The trigger time is far off, so the alarm stays scheduled until something cancels it.
        alarms.set(AlarmManager.RTC_WAKEUP, 4_000_000_000_000L, scheduled)
        // The last element is an object with no id. It is read back as -1 below.
        val stored = listOf(11999, 12000, 12001, 12203, 12204, 12211, 12212, 12213, 12214).map { JSONObject().put("id", it) }
        val notifications = context.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE)
        notifications.edit().putString("scheduled_notifications", JSONArray(stored + JSONObject()).toString()).commit()
        storeStatus(Duration.ofMinutes(5))

        context.sendBroadcast(Intent(context, TimerWidgetActionReceiver::class.java)
            .setAction(TimerWidget.ACTION_STOP_TIMER))
        shadowOf(Looper.getMainLooper()).idle()

        val kept = JSONArray(notifications.getString("scheduled_notifications", null)!!)
        // Ids 12000, 12001, 12203, 12212 and 12213 are removed. 11999, 12204, 12211, 12214 and the
        // entry without an id stay, in their original order.
        assertEquals(listOf(11999, 12204, 12211, 12214, -1), (0 until kept.length()).map { kept.getJSONObject(it).optInt("id", -1) })
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        assertEquals("stop", lastEvent())
        // Stop also writes "stop" and leaves the stored status not started.
        assertTrue(!WidgetStorage.getInstance(context).status.isStarted)
    }

    @Test
    fun updateBroadcastRedrawsEverySecondWhileRunningAndStopsWhenPaused() {
        storeStatus(Duration.ofMinutes(1))
        val id = widgets.createWidget(TimerWidget::class.java, R.layout.timer_widget)
        val looper = shadowOf(Looper.getMainLooper())
        // The update broadcast starts the loop. After the status is moved to two hours ago, one
        // second of looper time is enough to redraw it, so the loop ticks every second while the
        // timer runs.
        context.sendBroadcast(Intent(TimerWidget.ACTION_UPDATE_TIMER_WIDGET).setPackage(context.packageName))
        looper.idle()
        storeStatus(Duration.ofHours(2))
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(text(id, R.id.current_time).startsWith("02:00:"))

        // Once a paused status is stored, the clock still reads 02:00 after a further second and
        // two more minutes, even with a running four-hour status stored meanwhile. The loop has
        // stopped redrawing.
        storeStatus(Duration.ofHours(3), paused = true)
        looper.idleFor(Duration.ofSeconds(1))
        storeStatus(Duration.ofHours(4))
        looper.idleFor(Duration.ofMinutes(2))
        assertTrue(text(id, R.id.current_time).startsWith("02:00:"))
    }

    /**
     * Stores a sleep of the given type that ran from nine hours ago to one hour ago under
     * lastSleepRecordForWake. The empty strings and list fill RecentRecord's remaining fields.
     */
    private fun storeSleep(type: DBRecordType) = widgetPrefs().edit().putString("lastSleepRecordForWake", RecentRecord(type,
        LocalDateTime.now().minusHours(9), LocalDateTime.now().minusHours(1), "", "", "", emptyList()).toJson().toString()).commit()

    @Test
    fun loopTicksEveryMinuteWhileStoppedWithASavedSleepAndEverySecondOnceStarted() {
        val id = widgets.createWidget(TimerWidget::class.java, R.layout.timer_widget)
        storeSleep(DBRecordType.NIGHT)
        val looper = shadowOf(Looper.getMainLooper())
        // With the timer stopped and a saved NIGHT sleep, the update broadcast draws the
        // last-record details with the prefix used for NIGHT.
        context.sendBroadcast(Intent(TimerWidget.ACTION_UPDATE_TIMER_WIDGET).setPackage(context.packageName))
        looper.idle()
        assertTrue(text(id, R.id.last_record_details).startsWith("\uD83C\uDF19 "))
        // A DAY sleep stored now is not drawn after 59 s but is drawn at 60 s. While stopped with
        // a saved sleep, the loop ticks once a minute.
        storeSleep(DBRecordType.DAY)
        looper.idleFor(Duration.ofSeconds(59))
        assertTrue(text(id, R.id.last_record_details).startsWith("\uD83C\uDF19 "))
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(text(id, R.id.last_record_details).startsWith("\u2600\uFE0F "))

        // Starting a timer and broadcasting again switches the loop back to once a second: a new
        // status shows after a single second.
        storeStatus(Duration.ofMinutes(1))
        context.sendBroadcast(Intent(TimerWidget.ACTION_UPDATE_TIMER_WIDGET).setPackage(context.packageName))
        looper.idle()
        storeStatus(Duration.ofHours(2))
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(text(id, R.id.current_time).startsWith("02:00:"))
    }
}
