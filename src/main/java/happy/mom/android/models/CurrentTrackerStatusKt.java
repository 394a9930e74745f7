/*
 * Date-time helpers: a strictly positive duration test, and clamping a time into a range whose
 * bounds may be null.
 */
package happy.mom.android.models;

import java.time.Duration;
import java.time.LocalDateTime;

public final class CurrentTrackerStatusKt {

    /**
     * Zero counts as not positive.
     */
    static final boolean isPositive(Duration duration) {
        return !duration.isNegative() && !duration.isZero();
    }

    static final LocalDateTime coerceIn(LocalDateTime time, LocalDateTime min, LocalDateTime max) {
        if (min != null && time.isBefore(min)) {
            return min;
        }
        if (max != null && time.isAfter(max)) {
            return max;
        }
        return time;
    }
}
