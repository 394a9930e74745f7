/*
 * Stand-in for the flutter_local_notifications plug-in's receiver of scheduled notifications: the
 * app only builds PendingIntents at it to cancel them, so it does nothing when called.
 */
package com.dexterous.flutterlocalnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduledNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
