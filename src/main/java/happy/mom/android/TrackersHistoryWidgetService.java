/*
 * Creates the widget list's view factory from the application context; requireNonNull throws at
 * once if that context is null.
 */
package happy.mom.android;

import android.content.Intent;
import android.widget.RemoteViewsService;

import java.util.Objects;

public final class TrackersHistoryWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TrackersHistoryRemoteViewsFactory(Objects.requireNonNull(this.getApplicationContext()));
    }
}
