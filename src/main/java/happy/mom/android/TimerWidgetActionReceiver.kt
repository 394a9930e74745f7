/*
 * Carries out the actions sent by the timer widget's buttons: each action changes the tracker
 * status held in WidgetStorage, cancels pending sleep-schedule alarms and sends a timer event, and
 * then every timer widget is redrawn. Nothing at all happens unless WidgetStorage reports paid
 * content as open. After the state change, onReceive queues the home_widget background worker with
 * a fixed URI and then starts or stops the refresh loop in TimerWidgetUpdateReceiver, depending on
 * whether the action leaves a timer running. Saving and starting sleep from settling also write a
 * finished record and refresh the history widgets at once.
 */
package happy.mom.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.dexterous.flutterlocalnotifications.ScheduledNotificationReceiver

import es.antonborri.home_widget.HomeWidgetBackgroundWorker

import happy.mom.android.models.CurrentTrackerStatus
import happy.mom.android.models.DBRecordType
import happy.mom.android.models.WidgetStorage

import org.json.JSONArray

/**
 * BroadcastReceiver for handling timer widget actions
 */
class TimerWidgetActionReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "TimerWidgetActionReceiver"
    }
    
    /**
     * Order matters here: the matching handler writes storage first, so updateWidgets, the
     * background worker and the refresh loop all read the new status. An action that matches no
     * branch changes no state, but it still redraws the widgets and queues the worker.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Received action: ${intent.action}")
        
        val widgetStorage = WidgetStorage.getInstance(context)
        
        // Block actions if paid content is not available
        if (!widgetStorage.openPaidContent) {
            Log.d(TAG, "Paid content not available, ignoring timer action")
            return
        }
        
        when (intent.action) {
            TimerWidget.ACTION_START_TIMER -> handleStartTimer(context)
            TimerWidget.ACTION_PAUSE_TIMER -> handlePauseTimer(context)
            TimerWidget.ACTION_RESUME_TIMER -> handleResumeTimer(context)
            TimerWidget.ACTION_SAVE_TIMER -> handleSaveTimer(context)
            TimerWidget.ACTION_STOP_TIMER -> handleStopTimer(context)
            TimerWidget.ACTION_DELETE_TIMER -> handleDeleteTimer(context)
            TimerWidget.ACTION_START_SLEEP -> handleStartSleep(context)
            TimerWidget.ACTION_START_SETTLING -> handleStartSettling(context)
            TimerWidget.ACTION_START_SLEEP_FROM_SETTLING -> handleStartSleepFromSettling(context)
        }

        // This runs after every action, including ones that matched no branch, so the timer
        // widgets always reflect what storage now holds.
        updateWidgets(context)

        // Enqueue the home_widget background worker
        // The URI string reaches the worker as input data under the uri_data key.
        val workData = Data.Builder()
            .putString("uri_data", "sprouty://sleep-schedule")
            .build()
        val workRequest = OneTimeWorkRequest.Builder(HomeWidgetBackgroundWorker::class.java)
            .setInputData(workData)
            .build()
        // APPEND chains this request after any unfinished one with the same unique name, so rapid
        // taps queue worker runs in order instead of replacing one another.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("home_widget_background", ExistingWorkPolicy.APPEND, workRequest)

        // Control the handler-based update mechanism for RemoteViews
        if (intent.action == TimerWidget.ACTION_START_TIMER ||
            intent.action == TimerWidget.ACTION_START_SLEEP ||
            intent.action == TimerWidget.ACTION_START_SETTLING ||
            intent.action == TimerWidget.ACTION_START_SLEEP_FROM_SETTLING ||
            intent.action == TimerWidget.ACTION_RESUME_TIMER) {
            // Start updates when:
            // - Timer starts
            // - Timer resumes
            TimerWidgetUpdateReceiver.startUpdates(context)
        } else if (intent.action == TimerWidget.ACTION_PAUSE_TIMER ||
                    intent.action == TimerWidget.ACTION_STOP_TIMER ||
                    intent.action == TimerWidget.ACTION_SAVE_TIMER ||
                    intent.action == TimerWidget.ACTION_DELETE_TIMER) {
            // Stop updates when:
            // - Timer pauses
            // - Timer stops
            TimerWidgetUpdateReceiver.stopUpdates()
        }
    }
    
    /** Start tracking a new timer (START_TIMER) */
    private fun handleStartTimer(context: Context) {
        // START_TIMER and START_SLEEP take the same path and start a tracker of the storage's
        // default sleep record type.
        startTimer(context, WidgetStorage.getInstance(context).defaultSleepRecordType())
    }
    
    /** Stop current timer and clear storage (STOP_TIMER) */
    private fun handleStopTimer(context: Context) {
        Log.d(TAG, "Stopping timer")

        val widgetStorage = WidgetStorage.getInstance(context)
        // Replacing the status with a fresh CurrentTrackerStatus discards the running tracker
        // without saving a record, and the stop event carries no payload.
        widgetStorage.setStatus(CurrentTrackerStatus())
        
        // Cancel sleep schedule notifications when timer stops
        cancelSleepScheduleNotifications(context)

        widgetStorage.sendTimerEvent("stop", null)
    }

    /** Start sleep tracking (START_SLEEP) */
    private fun handleStartSleep(context: Context) {
        startTimer(context, WidgetStorage.getInstance(context).defaultSleepRecordType())
    }
    
    /** Start settling timer (START_SETTLING) */
    private fun handleStartSettling(context: Context) {
        // Settling uses the fixed SETTLING record type rather than the stored default sleep type.
        startTimer(context, DBRecordType.SETTLING.value)
    }

    /** Shared start path for new trackers. */
    private fun startTimer(context: Context, recordType: String) {
        Log.d(TAG, "Starting timer type=$recordType")
        // A new status object is built instead of reusing the stored one, so any earlier tracker
        // is overwritten without being saved.
        val status = CurrentTrackerStatus()
        status.recordType = recordType
        status.start()
        val widgetStorage = WidgetStorage.getInstance(context)
        widgetStorage.setStatus(status)
        cancelSleepScheduleNotifications(context)
        // The start event carries the whole new status as JSON.
        widgetStorage.sendTimerEvent("start", status.toJson())
    }
    
    /** Save current sleep record (SAVE_TIMER) */
    private fun handleSaveTimer(context: Context) {
        Log.d(TAG, "Saving timer")

        val widgetStorage = WidgetStorage.getInstance(context)
        val data = widgetStorage.status

        // The status is stopped and saved before storage is reset, and data still points at the
        // stopped tracker, so the save event can send it after the reset.
        data.stop()
        widgetStorage.save(data)
        widgetStorage.setStatus(CurrentTrackerStatus())
        
        // Cancel sleep schedule notifications when timer is saved
        cancelSleepScheduleNotifications(context)

        widgetStorage.sendTimerEvent("save", data.toJson())

        // Update history widget immediately after saving
        updateHistoryWidget(context)
    }

    /** Pause running timer (PAUSE_TIMER) */
    private fun handlePauseTimer(context: Context) {
        Log.d(TAG, "Pausing timer")
        val widgetStorage = WidgetStorage.getInstance(context)
        val data = widgetStorage.status

        // Settling timers are not paused
        if (data.isSettling) {
            // A settling timer returns here, so nothing is written, no alarms are cancelled and no
            // event is sent; onReceive still stops the refresh loop afterwards.
            return
        }

        // The paused status is written back so that storage, and the widgets redrawn right after,
        // show the pause.
        data.pause()
        widgetStorage.setStatus(data)

        // Cancel sleep schedule notifications when timer pauses
        cancelSleepScheduleNotifications(context)

        widgetStorage.sendTimerEvent("pause", data.toJson())
    }

    /** Continue timer from paused state (RESUME_TIMER) */
    private fun handleResumeTimer(context: Context) {
        Log.d(TAG, "Resuming timer")
        val widgetStorage = WidgetStorage.getInstance(context)
        val data = widgetStorage.status

        // The stored status is resumed and written back; onReceive then restarts the refresh loop
        // for this action.
        data.continueAfterPause()
        widgetStorage.setStatus(data)

        // Cancel sleep schedule notifications when timer resumes
        cancelSleepScheduleNotifications(context)

        widgetStorage.sendTimerEvent("resume", data.toJson())
    }

    /** Delete current timer without saving (DELETE_TIMER) */
    private fun handleDeleteTimer(context: Context) {
        Log.d(TAG, "Deleting timer")
        val widgetStorage = WidgetStorage.getInstance(context)
        // This does the same reset as STOP_TIMER; only the event name differs.
        widgetStorage.setStatus(CurrentTrackerStatus())
        
        // Cancel sleep schedule notifications when timer is deleted
        cancelSleepScheduleNotifications(context)

        widgetStorage.sendTimerEvent("delete", null)
    }
    
    /** Start sleep monitoring after settling (START_SLEEP_FROM_SETTLING) */
    private fun handleStartSleepFromSettling(context: Context) {
        Log.d(TAG, "Starting sleep from settling")
        val widgetStorage = WidgetStorage.getInstance(context)
        val data = widgetStorage.status

        // Only continue if it's a settling timer
        if (!data.isSettling || data.startTime == null) {
            // Without a started settling tracker this handler does nothing, though onReceive still
            // redraws the widgets and starts the refresh loop.
            return
        }

        // The settling tracker is stopped and saved first, then the same object is reset and
        // restarted as a sleep tracker, so one status instance carries over from settling to
        // sleep.
        data.stop()
        widgetStorage.save(data)
        
        // Start new sleep record with the default sleep type
        data.reset()
        data.recordType = widgetStorage.defaultSleepRecordType()
        data.start()
        
        widgetStorage.setStatus(data)

        // Cancel sleep schedule notifications when timer starts
        cancelSleepScheduleNotifications(context)

        // A start event is sent here, not a save event, even though a settling record was saved
        // above.
        widgetStorage.sendTimerEvent("start", data.toJson())

        // Update history widget immediately after saving settling record
        updateHistoryWidget(context)
    }

    /**
     * Redraws every placed history widget so a record just saved shows up without waiting for the
     * next loop tick.
     */
    private fun updateHistoryWidget(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, TrackersHistoryWidget::class.java)
        )
        val historyWidget = TrackersHistoryWidget()
        for (appWidgetId in appWidgetIds) {
            historyWidget.updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
    /**
     * Rewrites the stored list of scheduled notifications: entries whose id lies in 12000..12203
     * or 12212..12213 have their alarm cancelled and are dropped, and every other entry is kept.
     * For example, stored ids [12001, 500] leave [500]. It returns early when nothing is stored
     * under the key.
     */
    private fun cancelSleepScheduleNotifications(context: Context) {
        val prefs = context.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE)
        val notificationsJson = prefs.getString("scheduled_notifications", null) ?: return
        val notificationsArray = JSONArray(notificationsJson)
        val updatedArray = JSONArray()
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val receiverIntent = Intent(context, ScheduledNotificationReceiver::class.java)
        
        for (i in 0 until notificationsArray.length()) {
            val item = notificationsArray.getJSONObject(i)
            // An entry without an id reads as -1, which lies outside both ranges, so it is kept.
            val requestId = item.optInt("id", -1)

            if ((requestId in 12000..12203) || (requestId in 12212..12213)) {
                // The request code and intent must match the ones used at scheduling for a lookup
                // to succeed; FLAG_NO_CREATE returns the existing PendingIntent or null, so none
                // is created just to be cancelled.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestId,
                    receiverIntent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
                // A null result means no such alarm is pending, but the entry is still dropped
                // from the list.
                if (pendingIntent != null) {
                    alarmManager?.cancel(pendingIntent)
                }
            } else {
                updatedArray.put(item)
            }
        }
        
        // apply writes in the background, and the list is rewritten even when no entry was
        // removed.
        prefs.edit().putString("scheduled_notifications", updatedArray.toString()).apply()
    }
    
    /** Update all timer widgets */
    private fun updateWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val timerComponentName = ComponentName(context, TimerWidget::class.java)
        val timerWidgetIds = appWidgetManager.getAppWidgetIds(timerComponentName)

        // One TimerWidget instance serves as the renderer for every placed widget id.
        val timerWidget = TimerWidget()

        timerWidgetIds.forEach { appWidgetId ->
            timerWidget.updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
}
