package com.brimelio.android.replay.internal;

import unnamed.fv;
import unnamed.hz0;

/**
 * Names three possible baseline outcomes and builds the getEntries object once from values().
 */
public enum BaselineResult {
    ARMED,
    TORN_BY_DRAW,
    UNKEEPABLE,
    ;

    private static final hz0 $ENTRIES = fv.m(values());

    public static hz0 getEntries() {
        return $ENTRIES;
    }
}
