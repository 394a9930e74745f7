/*
 * Keeps the timer and history widgets refreshed while there is something to show. A main-looper
 * Handler, shared by the whole process, reposts one Runnable every second while a tracker runs
 * unpaused, or every minute while no tracker runs but a saved sleep record exists, and lets the
 * chain end otherwise. startUpdates removes a queued tick before it posts one, so the loop never
 * runs twice. onReceive answers the ACTION_UPDATE_TIMER_WIDGET broadcast by redrawing once under
 * the same conditions and then starting or stopping the loop.
 */
package happy.mom.android

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import happy.mom.android.models.WidgetStorage

/**
 * Receives ACTION_UPDATE_TIMER_WIDGET broadcasts to update native timer widgets.
 * 
 * Additionally, it uses a Handler for continuous 1-second updates when timer is active.
 */
class TimerWidgetUpdateReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "TimerWidgetUpdateRecvr"

        // Handler for continuous updates
        private val updateHandler = Handler(Looper.getMainLooper())
        private const val UPDATE_INTERVAL = 1000L // 1 second

        // Update interval for stopped timer with a saved sleep record
        private const val STOPPED_UPDATE_INTERVAL = 60000L // 60 seconds

        /**
         * The flag lives in the companion object, so every receiver instance in the process shares
         * it.
         */
        private var isUpdateRunning = false
        
        /**
         * A loop that already runs, perhaps on the 60 s interval, is stopped first and started
         * again, so a tracker started meanwhile ticks every second. The application context is
         * stored first because the Runnable reads it on every tick instead of keeping the caller's
         * context, and the first tick runs on a later pass of the main loop, not inside this call.
         */
        fun startUpdates(context: Context) {
            stopUpdates()
            Log.d(TAG, "Starting handler-based updates")
            TimerWidgetApplication.INSTANCE.appContext = context.applicationContext
            updateHandler.post(updateRunnable)
            isUpdateRunning = true
        }
        
        fun stopUpdates() {
            if (isUpdateRunning) {
                Log.d(TAG, "Stopping handler-based updates")
                // Removing the queued tick breaks the chain of postDelayed calls that keeps the
                // loop alive.
                updateHandler.removeCallbacks(updateRunnable)
                isUpdateRunning = false
            }
        }
        
        /**
         * Each tick reads the status from storage again, so changes made elsewhere take effect on
         * the next tick without restarting the loop.
         */
        private val updateRunnable = object : Runnable {
            override fun run() {
                val context = TimerWidgetApplication.INSTANCE.appContext

                if (context != null) {
                    val widgetStorage = WidgetStorage.getInstance(context)
                    val timerStatus = widgetStorage.status

                    // Only two cases keep the loop going: a started tracker that isn't paused,
                    // every 1 s, or no started tracker while a saved sleep record exists, every 60
                    // s. A paused tracker fits neither case and ends the loop.
                    val shouldContinue = timerStatus.isStarted && !timerStatus.isPaused
                    val shouldContinueStopped = !timerStatus.isStarted && widgetStorage.savedSleepRecord != null

                    if (shouldContinue) {
                        updateWidgets(context)
                        // Posting this same Runnable again from inside run is what makes the
                        // updates repeat.
                        updateHandler.postDelayed(this, UPDATE_INTERVAL)
                        isUpdateRunning = true
                    } else if (shouldContinueStopped) {
                        updateWidgets(context)
                        updateHandler.postDelayed(this, STOPPED_UPDATE_INTERVAL)
                        isUpdateRunning = true
                    } else {
                        stopUpdates()
                    }
                } else {
                    // Without a stored application context nothing can be drawn, so the loop ends.
                    stopUpdates()
                }
            }
            
            // Redraws every placed timer and history widget, and stops the loop when neither kind
            // is on the home screen.
            private fun updateWidgets(context: Context) {
                val appWidgetManager = AppWidgetManager.getInstance(context)

                // Update timer widgets
                val timerComponentName = ComponentName(context, TimerWidget::class.java)
                val timerWidgetIds = appWidgetManager.getAppWidgetIds(timerComponentName)
                if (timerWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Handler updating ${timerWidgetIds.size} timer widgets")
                    val timerWidget = TimerWidget()
                    timerWidgetIds.forEach { appWidgetId: Int ->
                        timerWidget.updateWidget(context, appWidgetManager, appWidgetId)
                    }
                }

                // Update history widgets
                val historyComponentName = ComponentName(context, TrackersHistoryWidget::class.java)
                val historyWidgetIds = appWidgetManager.getAppWidgetIds(historyComponentName)
                if (historyWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Handler updating ${historyWidgetIds.size} history widgets")
                    val historyWidget = TrackersHistoryWidget()
                    historyWidgetIds.forEach { appWidgetId: Int ->
                        historyWidget.updateWidget(context, appWidgetManager, appWidgetId)
                    }
                }

                if (timerWidgetIds.isEmpty() && historyWidgetIds.isEmpty()) {
                    stopUpdates()
                }
            }
        }
    }
    
    /**
     * Unlike the loop, this path returns before reading storage when no widget is placed. In both
     * drawing cases it calls startUpdates, and the loop then chooses the 1 s or 60 s interval on
     * its own.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == TimerWidget.ACTION_UPDATE_TIMER_WIDGET) {
            Log.d(TAG, "Received timer update event")

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val timerComponentName = ComponentName(context, TimerWidget::class.java)
            val timerWidgetIds = appWidgetManager.getAppWidgetIds(timerComponentName)
            val historyComponentName = ComponentName(context, TrackersHistoryWidget::class.java)
            val historyWidgetIds = appWidgetManager.getAppWidgetIds(historyComponentName)

            if (timerWidgetIds.isEmpty() && historyWidgetIds.isEmpty()) return

            // Read timer status from storage
            val widgetStorage = WidgetStorage.getInstance(context)
            val timerStatus = widgetStorage.status

            if (timerStatus.isStarted && !timerStatus.isPaused) {
                Log.d(TAG, "Updating widgets - Timer running")
                if (timerWidgetIds.isNotEmpty()) {
                    val timerWidget = TimerWidget()
                    timerWidgetIds.forEach { appWidgetId: Int ->
                        timerWidget.updateWidget(context, appWidgetManager, appWidgetId)
                    }
                }
                if (historyWidgetIds.isNotEmpty()) {
                    val historyWidget = TrackersHistoryWidget()
                    historyWidgetIds.forEach { appWidgetId: Int ->
                        historyWidget.updateWidget(context, appWidgetManager, appWidgetId)
                    }
                }
                startUpdates(context)
            } else if (!timerStatus.isStarted) {
                val lastRecord = widgetStorage.savedSleepRecord
                if (lastRecord != null) {
                    Log.d(TAG, "Updating widgets - Stopped with last record")
                    if (timerWidgetIds.isNotEmpty()) {
                        val timerWidget = TimerWidget()
                        timerWidgetIds.forEach { appWidgetId: Int ->
                            timerWidget.updateWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                    if (historyWidgetIds.isNotEmpty()) {
                        val historyWidget = TrackersHistoryWidget()
                        historyWidgetIds.forEach { appWidgetId: Int ->
                            historyWidget.updateWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                    startUpdates(context)
                } else {
                    Log.d(TAG, "Timer is stopped with no record, skipping update")
                    // Stopped with no saved record: nothing is drawn and the loop ends.
                    stopUpdates()
                }
            } else {
                Log.d(TAG, "Timer is paused, skipping update")
                // Paused: nothing is drawn and the loop ends until a resume restarts it.
                stopUpdates()
            }
        }
    }
}
