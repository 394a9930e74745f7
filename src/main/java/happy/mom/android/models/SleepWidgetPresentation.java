/*
 * Turns raw widget strings into sleep-widget values: date-times in device-local time, HH:mm
 * badges, and an ordered list of sleep record types. Type lists are filtered to the three default
 * sleep types, with visibleSortedSleepRecordTypes merging a visible list and a sort list. Missing
 * or unusable input gives null or the defaults instead of throwing.
 */
package happy.mom.android.models;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Shared formatting for the Android sleep home-screen widget.
 */
public final class SleepWidgetPresentation {

    public static final SleepWidgetPresentation INSTANCE = new SleepWidgetPresentation();

    /**
     * The only types the filters keep, and the order used whenever no usable setting is given.
     */
    private static final List<DBRecordType> defaultSleepRecordTypes = CollectionsKt.listOf(new DBRecordType[]{
            DBRecordType.DAY, DBRecordType.NIGHT, DBRecordType.SETTLING});

    private SleepWidgetPresentation() {
    }

    public static LocalDateTime parseNextSleepAt(String raw) {
        return parseWidgetDateTime(raw);
    }

    /**
     * Seconds are dropped and hours are 24-hour, so 21:05:40 shows as 21:05.
     */
    public static String formatNextSleepBadge(String typeLabel, LocalDateTime time) {
        return typeLabel + " ✦" + time.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    public final List<DBRecordType> getDefaultSleepRecordTypes() {
        return defaultSleepRecordTypes;
    }

    public static boolean isSettlingFirstAction(List<? extends DBRecordType> types) {
        return CollectionsKt.firstOrNull(types) == DBRecordType.SETTLING;
    }

    public static boolean shouldShowSleepAndSettlingActions(List<? extends DBRecordType> types) {
        return types.contains(DBRecordType.SETTLING);
    }

    /**
     * If the chosen parse throws, one OffsetDateTime parse is tried before null, so bad text never
     * escapes as an exception.
     */
    public static LocalDateTime parseWidgetDateTime(String raw) {
        if (raw == null || StringsKt.isBlank(raw) || raw.equals("null")) {
            return null;
        }
        try {
            if (StringsKt.endsWith(raw, "Z", true)) {
                // Shifts the parsed instant into the default zone, e.g. a 06:30 UTC instant reads
                // as 08:30 in a UTC+2 zone.
                return Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDateTime();
            }
            if (hasExplicitOffset(raw)) {
                // The offset's instant is kept: 10:00+05:00 reads as 07:00 in a UTC+2 zone.
                return OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return LocalDateTime.parse(raw);
        } catch (Exception ignored) {
            try {
                return OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static boolean hasExplicitOffset(String value) {
        int tIndex = StringsKt.indexOf(value, 'T', 0, false);
        if (tIndex < 0) {
            return false;
        }
        String timePart = value.substring(tIndex);
        return StringsKt.contains(timePart, '+', false) || StringsKt.indexOf(timePart, '-', 0, false) >= 0;
    }

    /**
     * Returns plannedType only while anchorEpochMs lies in the half-open span from start to end;
     * an empty type, a null bound or a null parsed value gives null.
     */
    public static String sleepTypeHint(String plannedType, String start, String end, long anchorEpochMs) {
        if (plannedType == null || plannedType.isEmpty()) return null;
        if (start == null) return null;
        Long startMs = StringsKt.toLongOrNull(start);
        if (startMs == null) return null;

        if (end == null) return null;
        Long endMs = StringsKt.toLongOrNull(end);
        if (endMs == null) return null;

        // E.g. start 1000 and end 2000: anchor 1000 gets the hint, 2000 does not.
        return (startMs <= anchorEpochMs && anchorEpochMs < endMs) ? plannedType : null;
    }

    public static List<DBRecordType> visibleSortedSleepRecordTypes(String visibleTypesRaw, String sortTypesRaw) {
        List<DBRecordType> parsedVisible = parseDbRecordTypes(visibleTypesRaw);
        List<DBRecordType> visibleCandidates = null;
        // A null parse means no visible setting, so the default order is kept; non-sleep types are
        // dropped from a parsed list.
        if (parsedVisible != null) {
            visibleCandidates = new ArrayList<>();
            for (DBRecordType type : parsedVisible) {
                if (defaultSleepRecordTypes.contains(type)) {
                    visibleCandidates.add(type);
                }
            }
        }
        List<DBRecordType> visibleOrder;
        if (visibleCandidates == null) {
            visibleOrder = defaultSleepRecordTypes;
        } else {
            // Visible types first, then the remaining default types.
            List<DBRecordType> missing = new ArrayList<>();
            for (DBRecordType type : defaultSleepRecordTypes) {
                if (!visibleCandidates.contains(type)) {
                    missing.add(type);
                }
            }
            visibleOrder = CollectionsKt.plus(visibleCandidates, missing);
        }
        List<DBRecordType> parsedSort = parseDbRecordTypes(sortTypesRaw);
        List<DBRecordType> sortOrder;
        // A present but empty sort list keeps nothing here, which ends in the default fallback
        // below.
        if (parsedSort == null) {
            sortOrder = defaultSleepRecordTypes;
        } else {
            sortOrder = new ArrayList<>();
            for (DBRecordType type : parsedSort) {
                if (defaultSleepRecordTypes.contains(type)) {
                    sortOrder.add(type);
                }
            }
        }
        List<DBRecordType> result = new ArrayList<>();
        // The sort list only decides membership and visibleOrder decides order: visibleOrder
        // NIGHT, DAY, SETTLING with sortOrder DAY, NIGHT yields NIGHT, DAY.
        for (DBRecordType item : visibleOrder) {
            if (sortOrder.contains(item)) {
                result.add(item);
            }
        }
        // An empty result is replaced by the defaults, so callers never get an empty list.
        return result.isEmpty() ? defaultSleepRecordTypes : result;
    }

    /**
     * Null or empty text returns null, meaning not set, as does text failing the "[" and "]" check
     * below.
     */
    public static List<DBRecordType> parseDbRecordTypes(String raw) {
        if (raw == null || raw.length() == 0) {
            return null;
        }
        String trimmed = StringsKt.trim(raw).toString();
        if (StringsKt.startsWith(trimmed, "[", false) && StringsKt.endsWith(trimmed, "]", false)) {
            String inner = trimmed.substring(1, trimmed.length() - 1);
            String trimmedInner = StringsKt.trim(inner).toString();
            if (trimmedInner.length() == 0) {
                return CollectionsKt.emptyList();
            }
            char quote = '"';
            List<String> items = StringsKt.split(trimmedInner, new char[]{','}, false, 0);
            ArrayList<DBRecordType> acc = new ArrayList<>();
            for (String item : items) {
                String entry = StringsKt.trim(item).toString();
                // Strip surrounding quotes.
                int start = 0;
                int end = entry.length() - 1;
                // Runs of quotes are stripped from both ends while inner quotes stay; an all-quote
                // entry leaves start past end and an empty name.
                while (start <= end && entry.charAt(start) == quote) {
                    start++;
                }
                while (end >= start && entry.charAt(end) == quote) {
                    end--;
                }
                // Names fromStringOrNull rejects are skipped, so the list can be shorter than the
                // entry count.
                DBRecordType type = DBRecordType.Companion.fromStringOrNull(entry.substring(start, end + 1));
                if (type != null) {
                    acc.add(type);
                }
            }
            return acc;
        }
        return null;
    }
}
