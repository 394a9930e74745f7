/*
 * Lists the two bitmap pixel formats a caller can choose, and getEntries returns one object built
 * from values() when the class loads.
 */
package com.brimelio.android.replay;

import com.brimelio.BrimeLioExperimental;

import unnamed.fv;
import unnamed.hz0;

/**
 * Selects the Android bitmap config used for Session Replay screenshots.
 */
@BrimeLioExperimental
public enum BrimeLioScreenshotColorMode {
    ARGB_8888,
    RGB_565,
    ;

    private static final hz0 $ENTRIES = fv.m(values());

    public static hz0 getEntries() {
        return $ENTRIES;
    }
}
