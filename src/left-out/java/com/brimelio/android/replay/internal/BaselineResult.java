package com.brimelio.android.replay.internal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Names three possible baseline outcomes and builds the getEntries object once from values().
 */
public enum BaselineResult {
    ARMED,
    TORN_BY_DRAW,
    UNKEEPABLE,
    ;

    private static final EnumEntries<BaselineResult> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<BaselineResult> getEntries() {
        return ENTRIES;
    }
}
