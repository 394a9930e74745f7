/*
 * Supplies the rows of the history widget's list from WidgetStorage. Records are loaded in
 * onCreate and reloaded whenever the host calls onDataSetChanged, filtered and ordered by the
 * stored tracker order and the set of visible trackers; getCount and getViewAt then read that
 * cached list. Each row gets a fill-in intent that carries its tracker type for the list's click
 * handling.
 */
package happy.mom.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import happy.mom.android.models.Record
import happy.mom.android.models.WidgetStorage

class TrackersHistoryRemoteViewsFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {
    
    companion object {
        private const val TAG = "TrackersHistoryRemoteViewsFactory"
    }
    
    /**
     * This is a cached snapshot, so rows are only as fresh as the last onDataSetChanged.
     */
    private var records: List<Record> = emptyList()
    
    override fun onCreate() {
        Log.d(TAG, "onCreate called")
        // Initialize data when factory is created
        onDataSetChanged()
    }
    
    override fun onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged called")
        
        val widgetStorage = WidgetStorage.getInstance(context)
        records = widgetStorage.filterAndSortRecords(
            trackerOrder = widgetStorage.trackerOrder,
            visibleTrackers = widgetStorage.visibleTrackers
        )
    }
    
    override fun onDestroy() {
        records = emptyList()
    }
    
    override fun getCount(): Int {
        return records.size
    }
    
    override fun getViewAt(position: Int): RemoteViews {
        // getOrNull returns null for a position past the end of the list, and such a row shows
        // placeholders and gets no click action.
        val record = records.getOrNull(position)
        
        val rv = RemoteViews(context.packageName, R.layout.trackers_history_record_item)
        
        if (record != null) {
            rv.setTextViewText(R.id.record_title, record.title)
            rv.setTextViewText(R.id.record_subtitle, record.subtitle)
            rv.setImageViewResource(R.id.record_icon, record.iconId)

            // Set click action
            val fillInIntent = Intent().apply {
                action = "happy.mom.android.ACTION_ITEM_CLICK"
                putExtra("tracker_type", record.trackerType.value)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The tracker type goes out twice, as an extra and as the tracker query parameter
                // of the data URI; a type value X gives the query tracker=X.
                data = Uri.parse("sprouty://sprouty/trackers?tracker=${record.trackerType.value}")
            }
            rv.setOnClickFillInIntent(R.id.record_item_container, fillInIntent)
        } else {
            Log.d(TAG, "No record found at position $position")
            rv.setTextViewText(R.id.record_title, "--:--")
            rv.setTextViewText(R.id.record_subtitle, "--:--")
            rv.setImageViewResource(R.id.record_icon, R.drawable.ic_empty)
        }
        
        return rv
    }
    
    override fun getLoadingView(): RemoteViews? {
        // Returning null lets the host show its default loading view.
        return null
    }
    
    override fun getViewTypeCount(): Int {
        return 1
    }
    
    /**
     * Ids are positions, so with stable ids on, an id names a row slot rather than a particular
     * record.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    
    override fun hasStableIds(): Boolean {
        return true
    }
}
