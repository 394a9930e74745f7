/*
 * Renders a home-screen widget for a sleep and settling timer from the state held in
 * WidgetStorage. The system, a reload tap or a resize calls onUpdate, which schedules a one-shot
 * update alarm and then runs updateWidget for each widget id. updateWidget builds fresh
 * RemoteViews, hides every state group, and shows exactly one of four layouts: settling, paused,
 * running or stopped. Each button becomes a broadcast PendingIntent aimed at
 * TimerWidgetActionReceiver, while the alarm targets TimerWidgetUpdateReceiver;
 * stopPeriodicUpdates rebuilds the alarm's exact intent so that cancel can find it.
 */
package happy.mom.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import happy.mom.android.models.CurrentTrackerStatus
import happy.mom.android.models.DBRecordType
import happy.mom.android.models.RecentRecord
import happy.mom.android.models.SleepWidgetPresentation
import happy.mom.android.models.WidgetStorage

import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Keeps no fields, so every call rebuilds its views from storage; this matters because an
 * AppWidgetProvider is a BroadcastReceiver and may get a new instance for each broadcast.
 */
class TimerWidget : AppWidgetProvider() {

    companion object {
        private const val TAG = "TimerWidget"
        /**
         * The timer action strings below are set on the PendingIntents built in this class, and
         * onReceive matches them by value, so any receiver handling them must use the same
         * strings.
         */
        const val ACTION_START_TIMER = "happy.mom.android.START_TIMER"
        const val ACTION_PAUSE_TIMER = "happy.mom.android.PAUSE_TIMER"
        const val ACTION_RESUME_TIMER = "happy.mom.android.RESUME_TIMER"
        const val ACTION_STOP_TIMER = "happy.mom.android.STOP_TIMER"
        const val ACTION_DELETE_TIMER = "happy.mom.android.DELETE_TIMER"
        const val ACTION_SAVE_TIMER = "happy.mom.android.SAVE_TIMER"
        const val ACTION_START_SETTLING = "happy.mom.android.START_SETTLING"
        const val ACTION_START_SLEEP = "happy.mom.android.START_SLEEP"
        const val ACTION_START_SLEEP_FROM_SETTLING = "happy.mom.android.START_SLEEP_FROM_SETTLING"
        /**
         * Action of the one-shot alarm intent; startPeriodicUpdates and stopPeriodicUpdates must
         * build identical intents for the cancel to match the scheduled alarm.
         */
        const val ACTION_UPDATE_TIMER_WIDGET = "happy.mom.android.ACTION_UPDATE_TIMER_WIDGET"
        const val ACTION_RELOAD_WIDGET = "happy.mom.android.ACTION_RELOAD_WIDGET"
        private const val UPDATE_INTERVAL = 1000L // 1 segundo
    }

    /**
     * Schedules the update alarm before redrawing, so even an empty id array still arms the next
     * tick.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "Timer widget update started for ${appWidgetIds.size} widgets")
        startPeriodicUpdates(context)
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs first so that standard widget broadcasts reach onUpdate, onEnabled, onDisabled and
        // onAppWidgetOptionsChanged; custom actions pass through it unhandled and are dealt with
        // by the when below.
        super.onReceive(context, intent)
        when (intent.action) {
            // The buttons built here already target TimerWidgetActionReceiver directly, so this
            // branch only relays timer actions that arrive at the provider itself.
            ACTION_START_TIMER,
            ACTION_PAUSE_TIMER,
            ACTION_RESUME_TIMER,
            ACTION_STOP_TIMER,
            ACTION_DELETE_TIMER,
            ACTION_START_SETTLING,
            ACTION_START_SLEEP,
            ACTION_START_SLEEP_FROM_SETTLING,
            ACTION_SAVE_TIMER -> {
                // Forward timer actions to TimerWidgetActionReceiver
                val forwardIntent = Intent(context, TimerWidgetActionReceiver::class.java)
                forwardIntent.action = intent.action
                // Copies every extra of the incoming intent, so any ids or parameters reach the
                // receiver unchanged.
                forwardIntent.putExtras(intent)
                context.sendBroadcast(forwardIntent)
            }
            ACTION_RELOAD_WIDGET -> {
                Log.d(TAG, "Updating widget after reload button click")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // The reload PendingIntent in updateWidget sets no ids extra, so a reload tap
                // always takes the fallback and redraws every instance of this provider, not just
                // the one tapped.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                    ?: appWidgetManager.getAppWidgetIds(ComponentName(context, TimerWidget::class.java))
                // Going through onUpdate also re-arms the update alarm.
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }

    /**
     * Builds a complete RemoteViews for one widget and pushes it as a full replacement, so every
     * visible view and every click target must be set on each call.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.timer_widget)
        
        // Esconde todos os estados antes de mostrar o atual
        views.setViewVisibility(R.id.stopped_state_container, View.GONE)
        views.setViewVisibility(R.id.start_timer_button, View.GONE)
        views.setViewVisibility(R.id.dual_start_buttons, View.GONE)
        views.setViewVisibility(R.id.next_sleep_badge, View.GONE)
        views.setViewVisibility(R.id.running_state_container, View.GONE)
        views.setViewVisibility(R.id.started_buttons, View.GONE)
        views.setViewVisibility(R.id.start_sleep_from_settling_button, View.GONE)
        
        // Adiciona listener para abrir o app
        setupOpenAppIntent(context, views)
        
        // Adiciona listener para o botão de reload
        val reloadIntent = Intent(context, TimerWidget::class.java).apply {
            action = ACTION_RELOAD_WIDGET
        }
        // Using the widget id as the request code gives each instance its own PendingIntent,
        // because intents with the same action and component would otherwise share one under
        // FLAG_UPDATE_CURRENT.
        val reloadPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            reloadIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.reload_button, reloadPendingIntent)

        val storage = WidgetStorage.getInstance(context)
        val childName = storage.childName
        Log.d(TAG, "Child name: $childName")
        // A null name clears the text, so a stale name from an earlier update never stays on
        // screen.
        views.setTextViewText(
            R.id.child_name,
            childName ?: ""
        )

        val currentStatus = storage.status

        if (currentStatus.isStarted) {
            val now = LocalDateTime.now()
            // The elapsed time is a snapshot taken now and only moves forward when updateWidget
            // runs again.
            val duration = currentStatus.duration(now)
            val formattedTime = formatTime(duration)
            val startTime = formatStartTime(currentStatus.startTime)

            // Settling is tested before paused, so a status that is both settling and paused is
            // drawn as settling.
            when {
                currentStatus.isSettling -> showSettlingState(context, views, formattedTime, startTime)
                currentStatus.isPaused -> showPausedState(context, views, formattedTime, startTime, currentStatus.pausesCount)
                else -> showRunningState(context, views, formattedTime, startTime, currentStatus.pausesCount)
            }
            // Runs after the state method because it sets play, pause and settling-button
            // visibility inside the started_buttons group that the state method has just shown.
            setupTimerActionButtons(context, views, currentStatus)
        } else {
            val recentRecord = storage.savedSleepRecord
            showStoppedState(context, views, recentRecord)
        }

        // Sends the views for one id only; the other instances are redrawn by their own loop
        // iterations in onUpdate.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun formatStartTime(dateTime: LocalDateTime?): String {
        // A missing start time yields an empty label instead of failing.
        if (dateTime == null) return ""
        // Interprets the LocalDateTime in the device's default zone and prints 24-hour time, so
        // 21:07 shows as "21:07" whatever the locale.
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(
            Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant())
        )
    }

    private fun formatTime(duration: Duration): String {
        // toHours gives total hours, not an hour-of-day part, so 26h 5m 3s formats as "26:05:03",
        // and hours can take more than two digits.
        val hours = duration.toHours()
        val minutes = duration.toMinutesPart()
        val seconds = duration.toSecondsPart()
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Picks the largest unit by elapsed milliseconds, then fills the time_ago template with a
     * count and a singular or plural unit string.
     */
    private fun formatTimeAgo(dateTime: LocalDateTime?, context: Context): String {
        if (dateTime == null) return ""
        
        val now = LocalDateTime.now()
        val duration = Duration.between(dateTime, now)
        
        return when {
            // Covers anything under one minute, including a future time whose negative duration is
            // also below 60 000 ms, and always shows "0" with the plural minutes unit.
            duration.toMillis() < 60_000 -> {
                context.getString(R.string.time_ago, "0 " + context.getString(R.string.time_minutes))
            }
            duration.toMillis() < 3_600_000 -> {
                // toMinutes truncates, so 59 min 59 s shows as 59 minutes.
                val minutes = duration.toMinutes().toInt()
                val unit = if (minutes == 1) 
                    context.getString(R.string.time_minute) 
                else 
                    context.getString(R.string.time_minutes)
                context.getString(R.string.time_ago, "$minutes $unit")
            }
            // A duration from one hour up to just under 24 hours shows hours plus leftover
            // minutes; for example, 2 h 5 min gives "2 <hours> 5 <minutes>".
            duration.toMillis() < 86_400_000 -> {
                val hours = duration.toHours().toInt()
                // Leftover minutes come from modulo 60; exactly 3 h 0 min gives 0 here and takes
                // the hours-only branch.
                val minutes = (duration.toMinutes() % 60).toInt()
                val hourUnit = if (hours == 1) 
                    context.getString(R.string.time_hour) 
                else 
                    context.getString(R.string.time_hours)
                
                if (minutes > 0) {
                    val minuteUnit = if (minutes == 1)
                        context.getString(R.string.time_minute)
                    else
                        context.getString(R.string.time_minutes)
                    context.getString(R.string.time_ago, "$hours $hourUnit $minutes $minuteUnit")
                } else {
                    context.getString(R.string.time_ago, "$hours $hourUnit")
                }
            }
            else -> {
                // toDays truncates, so 47 h 59 min gives 1 and the singular day unit.
                val days = duration.toDays().toInt()
                val unit = if (days == 1) 
                    context.getString(R.string.time_day) 
                else 
                    context.getString(R.string.time_days)
                context.getString(R.string.time_ago, "$days $unit")
            }
        }
    }

    /**
     * Settling shows no pause counter and puts a fixed symbol before the elapsed time, in the
     * primary text color.
     */
    private fun showSettlingState(context: Context, views: RemoteViews, formattedTime: String, startTime: String) {
        views.setViewVisibility(R.id.running_state_container, View.VISIBLE)
        views.setViewVisibility(R.id.started_buttons, View.VISIBLE)
        views.setViewVisibility(R.id.current_pauses_icon, View.GONE)
        views.setViewVisibility(R.id.current_pauses, View.GONE)
        views.setTextViewText(R.id.current_time, "\uD83D\uDC69\uD83C\uDFFB\u200D\uD83C\uDF7C $formattedTime")
        views.setTextColor(R.id.current_time, context.resources.getColor(R.color.widget_text_primary))
        views.setTextViewText(R.id.current_start_time, startTime)
    }

    /**
     * Matches showRunningState except for the paused text color, which is the only visual sign of
     * a paused timer.
     */
    private fun showPausedState(context: Context, views: RemoteViews, formattedTime: String, startTime: String, pausesCount: Int) {
        views.setViewVisibility(R.id.running_state_container, View.VISIBLE)
        views.setViewVisibility(R.id.started_buttons, View.VISIBLE)
        views.setViewVisibility(R.id.current_pauses_icon, View.VISIBLE)
        views.setViewVisibility(R.id.current_pauses, View.VISIBLE)
        views.setTextViewText(R.id.current_time, formattedTime)
        views.setTextColor(R.id.current_time, context.resources.getColor(R.color.widget_text_paused))
        views.setTextViewText(R.id.current_start_time, startTime)
        views.setTextViewText(R.id.current_pauses, pausesCount.toString())
    }

    private fun showRunningState(context: Context, views: RemoteViews, formattedTime: String, startTime: String, pausesCount: Int) {
        views.setViewVisibility(R.id.running_state_container, View.VISIBLE)
        views.setViewVisibility(R.id.started_buttons, View.VISIBLE)
        views.setViewVisibility(R.id.current_pauses_icon, View.VISIBLE)
        views.setViewVisibility(R.id.current_pauses, View.VISIBLE)
        views.setTextViewText(R.id.current_time, formattedTime)
        views.setTextColor(R.id.current_time, context.resources.getColor(R.color.widget_text_primary))
        views.setTextViewText(R.id.current_start_time, startTime)
        views.setTextViewText(R.id.current_pauses, pausesCount.toString())
    }

    /**
     * Shows the stopped container, always binds the next-sleep badge and the start buttons, and
     * then fills the last-record lines from the saved record or from placeholder strings.
     */
    private fun showStoppedState(context: Context, views: RemoteViews, recentRecord: RecentRecord?) {
        views.setViewVisibility(R.id.stopped_state_container, View.VISIBLE)
        bindNextSleepBadge(context, views)
        bindStoppedStartActions(context, views)
        if (recentRecord != null) {
            // The storage instance is passed in so the record can work out which date the "ago"
            // title is measured from.
            val tsAgoDate = recentRecord.intervalAnchorDate(WidgetStorage.getInstance(context))
            views.setTextViewText(R.id.last_record_title, formatTimeAgo(tsAgoDate, context))
            // durationRange is shown as given; the details line reads symbol, range, a separator
            // character, then the duration.
            val durationRange = recentRecord.durationRange
            val hoursUnit = context.getString(R.string.h)
            val minutesUnit = context.getString(R.string.min)
            // Unit abbreviations come from resources, so the record's duration text follows the
            // app's localized strings.
            val duration = recentRecord.durationWithPauses(hoursUnit, minutesUnit)
            
            // Lua para NIGHT, sol para os demais tipos
            val emoji = if (recentRecord.type == DBRecordType.NIGHT) "\uD83C\uDF19 " else "\u2600\uFE0F "
            
            Log.d(TAG, "Record type: ${recentRecord.type}, emoji: $emoji, start: ${recentRecord.startDate}, end: ${recentRecord.endDate}")
            
            views.setTextViewText(
                R.id.last_record_details,
                "${emoji}${durationRange} \u2022 ${duration}"
            )
        } else {
            // Without a saved record both text lines show the tracking prompt, so the stopped
            // layout never shows leftover record text.
            showEmptyState(context, views)
        }
    }

    /**
     * Fills the same two text views that a saved record would use.
     */
    private fun showEmptyState(context: Context, views: RemoteViews) {
        views.setTextViewText(
            R.id.last_record_title,
            context.getString(R.string.sleep_widget_track_note)
        )
        views.setTextViewText(
            R.id.last_record_details,
            context.getString(R.string.widget_track_note_description)
        )
    }

    private fun setupOpenAppIntent(context: Context, views: RemoteViews) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside an
        // activity context; CLEAR_TOP avoids stacking another copy over a running one.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("sprouty://sprouty/trackers?tracker=sleeping")
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }

        // Request code 0 with getActivity does not clash with the broadcast PendingIntents that
        // also use 0, because the kind and the intent differ.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Configura o clique para o widget e os containers de estado parado e rodando
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
        // Binds the same open-app intent on both state containers as well as the outer container,
        // so taps that miss a button open the app whichever state is showing.
        views.setOnClickPendingIntent(R.id.stopped_state_container, pendingIntent)
        views.setOnClickPendingIntent(R.id.running_state_container, pendingIntent)
    }

    private fun setupStartTimerButton(context: Context, views: RemoteViews, buttonId: Int) {
        // Request code 7 keeps this start button's PendingIntent apart from those of the other
        // buttons.
        setupActionButton(context, views, buttonId, ACTION_START_TIMER, 7)
    }

    /**
     * Shows exactly one primary control per state (sleep-from-settling, play or pause) and always
     * binds delete and save; the request codes used are 10, 1, 4, 2 and 3.
     */
    private fun setupTimerActionButtons(context: Context, views: RemoteViews, status: CurrentTrackerStatus) {
        if (status.isSettling) {
            views.setViewVisibility(R.id.play_timer_button, View.GONE)
            views.setViewVisibility(R.id.pause_timer_button, View.GONE)
            views.setViewVisibility(R.id.start_sleep_from_settling_button, View.VISIBLE)
            // While settling, neither play nor pause is offered; the only forward action is
            // switching to sleep.
            setupActionButton(context, views, R.id.start_sleep_from_settling_button, ACTION_START_SLEEP_FROM_SETTLING, 10)
        } else if (status.isPaused) {
            views.setViewVisibility(R.id.play_timer_button, View.VISIBLE)
            views.setViewVisibility(R.id.pause_timer_button, View.GONE)
            views.setViewVisibility(R.id.start_sleep_from_settling_button, View.GONE)
            val resumeIntent = Intent(context, TimerWidgetActionReceiver::class.java).apply {
                action = ACTION_RESUME_TIMER
            }
            // Request code 1 is fixed, so every widget instance shares one resume PendingIntent,
            // which is enough since the intent carries no widget id.
            val resumePendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                resumeIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.play_timer_button, resumePendingIntent)
        } else {
            views.setViewVisibility(R.id.play_timer_button, View.GONE)
            views.setViewVisibility(R.id.pause_timer_button, View.VISIBLE)
            views.setViewVisibility(R.id.start_sleep_from_settling_button, View.GONE)
            val pauseIntent = Intent(context, TimerWidgetActionReceiver::class.java).apply {
                action = ACTION_PAUSE_TIMER
            }
            val pausePendingIntent = PendingIntent.getBroadcast(
                context,
                4,
                pauseIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.pause_timer_button, pausePendingIntent)
        }

        // Delete and save are bound after the branch, so they work in all three started states.
        val deleteIntent = Intent(context, TimerWidgetActionReceiver::class.java).apply {
            action = ACTION_DELETE_TIMER
        }
        val deletePendingIntent = PendingIntent.getBroadcast(
            context,
            2,
            deleteIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.remove_timer_button, deletePendingIntent)

        val saveIntent = Intent(context, TimerWidgetActionReceiver::class.java).apply {
            action = ACTION_SAVE_TIMER
        }
        val savePendingIntent = PendingIntent.getBroadcast(
            context,
            3,
            saveIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.save_timer_button, savePendingIntent)
    }

    /**
     * Arms a single alarm about 100 ms from now instead of a repeating one;
     * ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes don't shift it, and it can
     * wake the device.
     */
    private fun startPeriodicUpdates(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, TimerWidgetUpdateReceiver::class.java).apply {
            action = ACTION_UPDATE_TIMER_WIDGET
        }
        // Request code 0, flags and intent must match those in stopPeriodicUpdates exactly, or
        // cancel will not find this alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        try {
            // Setting an alarm with an equal PendingIntent replaces the pending one, so repeated
            // onUpdate calls keep a single scheduled alarm.
            alarmManager.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 100L,
                pendingIntent
            )
            Log.d(TAG, "Started first exact update for timer widget")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set exact alarm: ${e.message}")
            // If the exact alarm throws, for example when exact alarms are not permitted, an
            // inexact alarm is used instead, and the system may deliver it later than 100 ms.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 100L,
                pendingIntent
            )
        }
    }

    private fun stopPeriodicUpdates(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, TimerWidgetUpdateReceiver::class.java).apply {
            action = ACTION_UPDATE_TIMER_WIDGET
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Cancels only an alarm whose PendingIntent equals the one rebuilt above; another action
        // or component would leave it scheduled.
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Fills the two start slots in the given order; the icons and the actions must be passed in
     * matching pairs, or a slot will show one tracker's icon and start the other.
     */
    private fun bindDualStartButton(
        context: Context,
        views: RemoteViews,
        firstIcon: Int,
        firstAction: String,
        firstRequestCode: Int,
        secondIcon: Int,
        secondAction: String,
        secondRequestCode: Int,
    ) {
        views.setImageViewResource(R.id.start_primary_icon, firstIcon)
        views.setImageViewResource(R.id.start_secondary_icon, secondIcon)
        setupActionButton(
            context,
            views,
            R.id.start_primary_button,
            firstAction,
            firstRequestCode
        )
        setupActionButton(
            context,
            views,
            R.id.start_secondary_button,
            secondAction,
            secondRequestCode
        )
    }

    /**
     * Shows the badge only when storage has a next-sleep time, formatting it into the localized
     * template; otherwise it stays hidden.
     */
    private fun bindNextSleepBadge(context: Context, views: RemoteViews) {
        val storage = WidgetStorage.getInstance(context)
        val at = storage.nextSleepAt()
        if (at == null) {
            views.setViewVisibility(R.id.next_sleep_badge, View.GONE)
            return
        }
        views.setViewVisibility(R.id.next_sleep_badge, View.VISIBLE)
        views.setTextViewText(
            R.id.next_sleep_badge,
            SleepWidgetPresentation.formatNextSleepBadge(
                context.getString(R.string.tracker_next_sleep_at),
                at
            )
        )
    }

    /**
     * Chooses between one generic start button and two buttons, sleep and settling, based on the
     * visible, sorted record types from storage.
     */
    private fun bindStoppedStartActions(context: Context, views: RemoteViews) {
        val sections = WidgetStorage.getInstance(context).visibleSortedSleepRecordTypes()
        // When both actions are not to be shown, the single start button appears and the dual
        // group is hidden, so only one start control is ever visible.
        if (!SleepWidgetPresentation.shouldShowSleepAndSettlingActions(sections)) {
            views.setViewVisibility(R.id.dual_start_buttons, View.GONE)
            views.setViewVisibility(R.id.start_timer_button, View.VISIBLE)
            setupStartTimerButton(context, views, R.id.start_timer_button)
            return
        }
        views.setViewVisibility(R.id.start_timer_button, View.GONE)
        views.setViewVisibility(R.id.dual_start_buttons, View.VISIBLE)
        // The order only swaps which action takes which slot; the primary slot always uses request
        // code 8 and the secondary slot 9.
        if (SleepWidgetPresentation.isSettlingFirstAction(sections)) {
            bindDualStartButton(
                context,
                views,
                R.drawable.tracker_settling,
                ACTION_START_SETTLING,
                8,
                R.drawable.tracker_sleeping_zz,
                ACTION_START_SLEEP,
                9,
            )
        } else {
            bindDualStartButton(
                context,
                views,
                R.drawable.tracker_sleeping_zz,
                ACTION_START_SLEEP,
                8,
                R.drawable.tracker_settling,
                ACTION_START_SETTLING,
                9,
            )
        }
    }

    /**
     * Builds a broadcast to TimerWidgetActionReceiver carrying only the action; callers must pass
     * request codes that are distinct from each other.
     */
    private fun setupActionButton(
        context: Context,
        views: RemoteViews,
        id: Int,
        action: String,
        requestCode: Int,
    ) {
        val intent = Intent(context, TimerWidgetActionReceiver::class.java).apply {
            this.action = action
        }
        // FLAG_UPDATE_CURRENT with an equal intent and code reuses the existing PendingIntent, so
        // redrawing on every tick does not create new ones.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(id, pendingIntent)
    }

    /**
     * Called when the first instance of this widget is added, so the update alarm starts before
     * any onUpdate.
     */
    override fun onEnabled(context: Context) {
        startPeriodicUpdates(context)
    }

    /**
     * Called when the last instance is removed; it cancels the alarm that is currently scheduled.
     */
    override fun onDisabled(context: Context) {
        stopPeriodicUpdates(context)
    }

    /**
     * A resize or options change redraws that one widget through onUpdate, which also re-arms the
     * update alarm.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }
}
