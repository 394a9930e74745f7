/*
 * Lists the two bitmap pixel formats a caller can choose, and getEntries returns one object built
 * from values() when the class loads.
 */
package com.brimelio.android.replay;

import com.brimelio.BrimeLioExperimental;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Selects the Android bitmap config used for Session Replay screenshots.
 */
@BrimeLioExperimental
public enum BrimeLioScreenshotColorMode {
    ARGB_8888,
    RGB_565,
    ;

    private static final EnumEntries<BrimeLioScreenshotColorMode> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<BrimeLioScreenshotColorMode> getEntries() {
        return ENTRIES;
    }
}
