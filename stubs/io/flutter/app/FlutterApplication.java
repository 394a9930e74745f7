/*
 * Stand-in for Flutter's io.flutter.app.FlutterApplication: a plain Application.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
