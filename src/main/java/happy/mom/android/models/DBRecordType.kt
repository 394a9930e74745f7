/*
 * Lists the kinds of tracker record, each paired with the string stored for it, and turns stored
 * strings back into entries.
 */
package happy.mom.android.models

enum class DBRecordType(val value: String) {
    DAY("day"),
    NIGHT("night"),
    SETTLING("settling"),

    LEFT_BREAST("leftbreast"),
    RIGHT_BREAST("rightbreast"),

    FEEDING("feeding"),
    MIX_FEEDING("mixFeeding"),

    LEFT_PUMPING("leftPumping"),
    RIGHT_PUMPING("rightPumping"),

    WET_TOILET("wetToilet"),
    HARD_TOILET("hardToilet"),
    BOTH_TOILET("bothToilet"),
    CLEAN_TOILET("cleanToilet"),

    MOOD_CRY("moodCry"),
    MOOD_NERVIOUS("moodNervious"),
    MOOD_FUN("moodFun"),
    MOOD_SLEEPY("moodSleepy"),

    WEIGHT("weight"),
    HEIGHT("height"),
    HEAD("head"),

    TWO_BREAST("twoBreast"),
    MEDICINE("medicine"),
    WALKING("walking"),
    BATHING("bathing"),
    ACTIVITIES("activities"),
    CRY("cry");

    companion object {
        /**
         * Matching is exact and case-sensitive. An unknown string quietly becomes DAY, whereas
         * fromStringOrNull returns null for it.
         */
        fun fromString(value: String): DBRecordType {
            return values().find { it.value == value } ?: DAY
        }

        fun fromStringOrNull(value: String): DBRecordType? {
            return values().find { it.value == value }
        }
    }
}
