/*
 * Holds one application Context in a static field shared through the INSTANCE singleton;
 * getAppContext returns null until setAppContext has been called.
 */
package happy.mom.android;

import android.content.Context;

public final class TimerWidgetApplication {

    public static final TimerWidgetApplication INSTANCE = new TimerWidgetApplication();
    private static Context appContext;

    private TimerWidgetApplication() {}

    public final Context getAppContext() {
        return TimerWidgetApplication.appContext;
    }

    public final void setAppContext(Context appContext) {
        TimerWidgetApplication.appContext = appContext;
    }
}
