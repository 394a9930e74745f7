/*
 * Renders the trackers-history home-screen widget: a list whose rows TrackersHistoryWidgetService
 * fills through TrackersHistoryRemoteViewsFactory from WidgetStorage, with an empty-state image
 * while the list has no rows. A row tap opens the app through the rows' fill-in intents, and every
 * redraw tells the host that the list data changed, so the factory reloads the records.
 */
package happy.mom.android

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class TrackersHistoryWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.trackers_history_widget)

        // The widget id in the data keeps each instance's adapter intent apart.
        val serviceIntent = Intent(context, TrackersHistoryWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        views.setRemoteAdapter(R.id.records_list, serviceIntent)
        views.setEmptyView(R.id.records_list, R.id.empty_view)

        // Mutable, so each row's fill-in intent can add its action and tracker link.
        val openAppIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setPendingIntentTemplate(R.id.records_list, openAppIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.records_list)
    }
}
