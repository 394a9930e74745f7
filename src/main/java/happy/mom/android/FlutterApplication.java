/*
 * Application class whose startup only runs the Flutter base class's onCreate.
 */
package happy.mom.android;

public final class FlutterApplication extends io.flutter.app.FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
