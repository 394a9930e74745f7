/*
 * Stand-in for androidx.work's ExistingWorkPolicy, with the one policy the app uses: APPEND runs
 * the new request after the unfinished ones of the same unique name.
 */
package androidx.work;

public enum ExistingWorkPolicy {
    APPEND
}
