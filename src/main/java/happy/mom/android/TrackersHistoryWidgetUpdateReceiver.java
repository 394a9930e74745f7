/*
 * Redraws every placed trackers-history widget when the update-widget action arrives, by fetching
 * their ids from AppWidgetManager and updating each in turn.
 */
package happy.mom.android;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class TrackersHistoryWidgetUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves the widgets unchanged.
        if ("happy.mom.android.ACTION_UPDATE_WIDGET".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrackersHistoryWidget.class));

            // Each id gets a fresh TrackersHistoryWidget; with no placed widgets the array is
            // empty and nothing runs.
            for (int id : appWidgetIds) {
                new TrackersHistoryWidget().updateWidget(context, appWidgetManager, id);
            }
        }
    }
}
