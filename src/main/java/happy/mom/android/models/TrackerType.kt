/*
 * Maps each stored record type onto a broader tracker category. Each category carries the
 * lowercase string that stored tracker lists use as its key.
 */
package happy.mom.android.models

enum class TrackerType(val value: String) {
    SLEEPING("sleeping"),
    FEEDING("feeding"),
    BREAST_PUMPING("breastpumping"),
    TOILETING("toileting"),
    MOOD("mood"),
    MEASURE("measure"),
    MEDICINE("medicine"),
    WALKING("walking"),
    BATHING("bathing"),
    ACTIVITIES("activities"),
    CRY("cry");

    companion object {
        /**
         * The `when` is an expression with no `else`, so it must cover every `DBRecordType`. A new
         * record type will not compile until it is placed in a category here. Day, night and
         * settling all count as sleeping.
         */
        fun fromDBRecordType(type: DBRecordType): TrackerType {
            return when (type) {
                DBRecordType.DAY, DBRecordType.NIGHT, DBRecordType.SETTLING -> SLEEPING
                DBRecordType.LEFT_BREAST, DBRecordType.RIGHT_BREAST, DBRecordType.TWO_BREAST, DBRecordType.FEEDING, DBRecordType.MIX_FEEDING -> FEEDING
                DBRecordType.LEFT_PUMPING, DBRecordType.RIGHT_PUMPING -> BREAST_PUMPING
                DBRecordType.WET_TOILET, DBRecordType.HARD_TOILET, DBRecordType.BOTH_TOILET, DBRecordType.CLEAN_TOILET -> TOILETING
                DBRecordType.MOOD_CRY, DBRecordType.MOOD_NERVIOUS, DBRecordType.MOOD_FUN, DBRecordType.MOOD_SLEEPY -> MOOD
                DBRecordType.WEIGHT, DBRecordType.HEIGHT, DBRecordType.HEAD -> MEASURE
                DBRecordType.MEDICINE -> MEDICINE
                DBRecordType.WALKING -> WALKING
                DBRecordType.BATHING -> BATHING
                DBRecordType.ACTIVITIES -> ACTIVITIES
                DBRecordType.CRY -> CRY
            }
        }

        /**
         * Any string that matches no category falls back to `SLEEPING`. For example, "sleep" or ""
         * yields `SLEEPING` instead of failing, so a bad stored key silently becomes the sleep
         * tracker.
         */
        fun fromString(value: String): TrackerType {
            return values().find { it.value == value } ?: SLEEPING
        }
    }
}
