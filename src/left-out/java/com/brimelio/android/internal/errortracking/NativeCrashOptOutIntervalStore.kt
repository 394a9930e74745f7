package com.brimelio.android.internal.errortracking

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import unnamed.Interval

/**
 * Records the periods in which native crash reporting was opted out, per project, in the native
 * crash preferences. An open period is stored as its start timestamp; closing it appends the
 * finished [Interval] to the project's closed intervals.
 */
internal class NativeCrashOptOutIntervalStore(
    context: Context,
    projectIdSuffix: String,
) {
    private val preferences = nativeCrashPreferences(context)
    private val openKey = "$OPEN_KEY_PREFIX$projectIdSuffix"
    private val closedKey = "$CLOSED_KEY_PREFIX$projectIdSuffix"

    @SuppressLint("ApplySharedPref")
    fun open(timestamp: Long) {
        synchronized(lock) {
            val openSince = openSince()
            if (openSince != null && openSince <= timestamp) {
                return
            }
            if (openSince != null) {
                // The stored interval started after this timestamp: close it before reopening.
                close(timestamp)
            }
            commitOrThrow(preferences.edit().putLong(openKey, timestamp))
        }
    }

    @SuppressLint("ApplySharedPref")
    fun close(timestamp: Long) {
        synchronized(lock) {
            val openSince = openSince() ?: return
            val interval = Interval(minOf(openSince, timestamp), maxOf(openSince, timestamp))
            val closed = bounded(parseIntervals(preferences.getString(closedKey, null)) + interval)
            commitOrThrow(
                preferences
                    .edit()
                    .putString(closedKey, serialize(closed))
                    .remove(openKey),
            )
        }
    }

    fun intervals(now: Long): List<Interval> =
        synchronized(lock) {
            val snapshot = preferences.all
            val closed = keysWithPrefix(snapshot, CLOSED_KEY_PREFIX).flatMap { parseIntervals(snapshot[it] as? String) }
            val open = keysWithPrefix(snapshot, OPEN_KEY_PREFIX).mapNotNull { snapshot[it] as? Long }
            closed + open.map { since -> Interval(minOf(since, now), maxOf(since, now)) }
        }

    /**
     * Drop closed intervals ending at or before [timestamp]. Open intervals are never pruned.
     */
    fun prune(timestamp: Long) =
        synchronized(lock) {
            val snapshot = preferences.all
            val editor = preferences.edit()
            var changed = false
            for (key in keysWithPrefix(snapshot, CLOSED_KEY_PREFIX)) {
                val intervals = parseIntervals(snapshot[key] as? String)
                val kept = intervals.filter { it.end > timestamp }
                if (kept.size != intervals.size) {
                    editor.putString(key, serialize(kept))
                    changed = true
                }
            }
            if (changed) {
                editor.apply()
            }
        }

    private fun openSince(): Long? = if (preferences.contains(openKey)) preferences.getLong(openKey, 0) else null

    private fun keysWithPrefix(
        snapshot: Map<String, *>,
        prefix: String,
    ): List<String> = snapshot.keys.filter { it.startsWith(prefix) }

    @SuppressLint("ApplySharedPref")
    private fun commitOrThrow(editor: SharedPreferences.Editor) {
        if (editor.commit()) {
            return
        }
        error("the native crash preferences could not be written")
    }

    /**
     * Merges the two oldest intervals once more than [MAX_INTERVALS] are stored, bounding the stored
     * payload. The merged interval also covers the gap between the two.
     */
    private fun bounded(intervals: List<Interval>): List<Interval> {
        if (intervals.size <= MAX_INTERVALS) {
            return intervals
        }
        val first = intervals[0]
        val second = intervals[1]
        val merged = Interval(minOf(first.start, second.start), maxOf(first.end, second.end))
        return listOf(merged) + intervals.drop(2)
    }

    private fun serialize(intervals: List<Interval>) = intervals.joinToString(";") { "${it.start}:${it.end}" }

    private fun parseIntervals(serialized: String?): List<Interval> {
        if (serialized == null) {
            return emptyList()
        }
        return serialized.split(";").mapNotNull { entry ->
            val parts = entry.split(":")
            val start = parts.getOrNull(0)?.toLongOrNull()
            val end = parts.getOrNull(1)?.toLongOrNull()
            if (start == null || end == null) null else Interval(start, end)
        }
    }

    private companion object {
        private const val OPEN_KEY_PREFIX = "optOutSince:"
        private const val CLOSED_KEY_PREFIX = "optOutIntervals:"

        /** Retained closed intervals per project; on overflow the two oldest merge. */
        private const val MAX_INTERVALS = 32

        private val lock = Any()
    }
}
