/*
 * Stand-in for Flutter's FlutterFragmentActivity: when created it makes a FlutterEngine, shows one
 * FlutterView as the content and hands the engine to configureFlutterEngine. The view is added to
 * the content frame directly, since ComponentActivity.setContentView needs the AARs' R classes.
 */
package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends ComponentActivity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        ((ViewGroup) findViewById(android.R.id.content)).addView(new FlutterView(this));
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
