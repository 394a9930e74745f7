/*
 * Stand-in for Flutter's FlutterView: an empty view where the engine would draw the Dart UI.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {

    public FlutterView(Context context) {
        super(context);
    }
}
