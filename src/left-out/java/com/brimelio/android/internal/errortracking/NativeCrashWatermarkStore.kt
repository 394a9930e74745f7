package com.brimelio.android.internal.errortracking

import android.annotation.SuppressLint
import android.content.Context

internal class NativeCrashWatermarkStore(context: Context) {
    private val preferences = nativeCrashPreferences(context)

    fun get(): Long = preferences.getLong(KEY, 0)

    @SuppressLint("ApplySharedPref")
    fun advance(timestamp: Long) {
        // Written synchronously.
        preferences.edit().putLong(KEY, timestamp).commit()
    }

    private companion object {
        private const val KEY = "lastCapturedTimestamp"
    }
}
