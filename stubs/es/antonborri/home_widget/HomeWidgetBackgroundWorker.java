/*
 * Stand-in for the home_widget plug-in's background worker: the real one hands its uri_data input
 * to a Dart callback; with no Dart here, this one logs the URI it received.
 */
package es.antonborri.home_widget;

import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;

public final class HomeWidgetBackgroundWorker extends Worker {

    public HomeWidgetBackgroundWorker(Data inputData) {
        super(inputData);
    }

    @Override
    public void doWork() {
        Log.i("HomeWidgetBackgroundWorker", "uri_data " + getInputData().getString("uri_data"));
    }
}
