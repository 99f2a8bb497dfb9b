/*
 * Turns loosely typed JSON values into numbers and orders a list of media records around a detail
 * entry. The OrNull methods and mergeAndSortItems only forward to parseDouble, parseInt, parseLong
 * and mergeAndSort. Each parser accepts only a JsonPrimitive, tries the library's typed getter,
 * then parses the primitive's text, and the integer parsers finally fall back to a truncated
 * double. mergeAndSort adds the detail as a record when it is absent and returns a new sorted
 * list; nothing here holds state.
 */
package com.obnetor.xfdm.data.supabase.detail;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import anime.detail.AnimeDetail;
import anime.detail.MediaRecord;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Parsing helpers for payloads that can arrive as JSON numbers or strings.
 */
public abstract class DetailParsers {
    public static final Double toDoubleOrNull(JsonElement amount) {
        return parseDouble(amount);
    }

    public static final Integer toIntOrNull(JsonElement amount) {
        return parseInt(amount);
    }

    public static final Long toLongOrNull(JsonElement amount) {
        return parseLong(amount);
    }

    public static final List<MediaRecord> mergeAndSortItems(List<MediaRecord> list, AnimeDetail animeDetail) {
        return mergeAndSort(list, animeDetail);
    }

    /**
     * Anything that is not a JsonPrimitive gives null. Otherwise its doubleOrNull is used first, then
     * its contentOrNull is parsed.
     */
    public static final Double parseDouble(JsonElement amount) {
        JsonPrimitive primitive = null;
        // instanceof is false for null too, so a null amount and any JsonObject or JsonArray all
        // end at the null return below.
        if (amount instanceof JsonPrimitive) {
            primitive = (JsonPrimitive) amount;
        }

        JsonPrimitive jsonPrimitive = primitive;

        if (jsonPrimitive == null) {
            return null;
        }

        Double doubleOrNull = JsonElementKt.getDoubleOrNull(jsonPrimitive);

        if (doubleOrNull != null) {
            return doubleOrNull;
        }

        // For a JsonNull contentOrNull is null, so the method returns null.
        String stringOrNull = JsonElementKt.getContentOrNull(jsonPrimitive);

        if (stringOrNull != null) {
            return StringsKt.toDoubleOrNull(stringOrNull);
        }

        return null;
    }

    public static final Integer parseInt(JsonElement amount) {
        JsonPrimitive jp = null;
        if (amount instanceof JsonPrimitive) {
            jp = (JsonPrimitive) amount;
        }

        JsonPrimitive jsonPrimitive = jp;

        if (jsonPrimitive == null) {
            return null;
        }

        // getIntOrNull gives null for a value with a fraction or outside the int range, which
        // sends it to the text fallbacks.
        Integer intOrNull = JsonElementKt.getIntOrNull(jsonPrimitive);

        if (intOrNull != null) {
            return intOrNull;
        }

        // Runs only when intOrNull gave null. A string such as "12" parses here, but "12.9" does not.
        String stringOrNull = JsonElementKt.getContentOrNull(jsonPrimitive);

        if (stringOrNull != null) {
            intOrNull = StringsKt.toIntOrNull(stringOrNull);

            if (intOrNull != null) {
                return intOrNull;
            }
        }

        // Content is read again; if it was null above it is null here too, so a JsonNull returns
        // null at the end.
        String stringOrNull2 = JsonElementKt.getContentOrNull(jsonPrimitive);

        if (stringOrNull2 != null) {
            Double doubleOrNull = StringsKt.toDoubleOrNull(stringOrNull2);
            // The int cast truncates toward zero and clamps out-of-range values: "12.9" gives 12,
            // "-2.5" gives -2, and "1e10" gives Integer.MAX_VALUE.
            return doubleOrNull != null ? (int) doubleOrNull.doubleValue() : null;
        }

        return null;
    }

    /**
     * Same fallback chain as parseInt, but longOrNull and toLongOrNull come first.
     */
    public static final Long parseLong(JsonElement amount) {
        JsonPrimitive jp = null;
        if (amount instanceof JsonPrimitive) {
            jp = (JsonPrimitive) amount;
        }

        JsonPrimitive jsonPrimitive = jp;

        if (jsonPrimitive == null) {
            return null;
        }

        Long longOrNull = JsonElementKt.getLongOrNull(jsonPrimitive);

        if (longOrNull != null) {
            return longOrNull;
        }

        String stringOrNull = JsonElementKt.getContentOrNull(jsonPrimitive);

        if (stringOrNull != null) {
            longOrNull = StringsKt.toLongOrNull(stringOrNull);

            if (longOrNull != null) {
                return longOrNull;
            }
        }

        String stringOrNull2 = JsonElementKt.getContentOrNull(jsonPrimitive);

        if (stringOrNull2 != null) {
            Double doubleOrNull = StringsKt.toDoubleOrNull(stringOrNull2);
            // The long cast also truncates toward zero, so "7.8" gives 7, and a value beyond the
            // long range clamps to Long.MAX_VALUE or Long.MIN_VALUE.
            return doubleOrNull != null ? (long) doubleOrNull.doubleValue() : null;
        }

        return null;
    }

    /**
     * Returns the input list itself, not a copy, when it is empty, when the detail has no series
     * id, or when a record already has the detail's id; only otherwise is a new sorted list built.
     */
    public static final List<MediaRecord> mergeAndSort(List<MediaRecord> list, AnimeDetail animeDetail) {
        /*
         * Adds the current entry when it is missing, then sorts by primary order,
         * secondary order (missing values last) and id.
         */
        if (list.isEmpty() || animeDetail.getSeriesId() == null) {
            return list;
        }

        Iterable iterable = list;

        if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
            for (MediaRecord mediaRecord : (Iterable<MediaRecord>) iterable) {
                // Example: list ids 3, 5 and 9 with detail id 5 returns the list unchanged and
                // unsorted.
                if (mediaRecord.getId() == animeDetail.getId()) {
                    return list;
                }
            }
        }

        // Argument order must match MediaRecord's constructor; the sort below reads seasonNumber,
        // releaseYear and id from the new record.
        MediaRecord currentRecord = new MediaRecord(animeDetail.getId(), animeDetail.getTitle(), animeDetail.getCoverUrl(), animeDetail.getReleaseYear(), animeDetail.getBangumiScore(), animeDetail.isFinished(), animeDetail.getTotalEpisodes(),
                        animeDetail.getCurrentEpisodes(), animeDetail.getFormat(), animeDetail.getSeasonSubtitle(), animeDetail.getSeasonNumber(), animeDetail.getRequiresComprehensive());
        // plus returns a new list with the record appended, leaving the caller's list unmodified.
        Iterable relatedItems = (Iterable) CollectionsKt.plus((Collection) list, currentRecord);

        // A null season number becomes Integer.MAX_VALUE, so records without a season sort after
        // numbered ones and tie with a season of exactly Integer.MAX_VALUE.
        Comparator byPrimaryOrder = new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                Integer defaultValue = Integer.MAX_VALUE;
                Integer aValue = ((MediaRecord) a).getSeasonNumber();
                Integer aOrder = aValue == null ? defaultValue : aValue;
                Integer bValue = ((MediaRecord) b).getSeasonNumber();
                return ComparisonsKt.compareValues(aOrder, bValue != null ? bValue : defaultValue);
            }
        };

        // Release year decides only when seasons are equal, with a null year likewise mapped to
        // Integer.MAX_VALUE.
        Comparator byPrimaryThenSecondary = new Comparator() {
            @Override
            public final int compare(Object left, Object right) {
                Integer defaultValue = Integer.MAX_VALUE;
                int difference = byPrimaryOrder.compare(left, right);
                if (difference != 0) {
                    return difference;
                }
                Integer leftValue = ((MediaRecord) left).getReleaseYear();
                Integer leftOrder = leftValue == null ? defaultValue : leftValue;
                Integer rightValue = ((MediaRecord) right).getReleaseYear();
                return ComparisonsKt.compareValues(leftOrder, rightValue != null ? rightValue : defaultValue);
            }
        };

        // Example: C (season 1, has a year), D (season 1, no year), A (season 2) and B (no season)
        // sort as C, D, A, B; full ties fall to ascending id.
        return (List<MediaRecord>) CollectionsKt.sortedWith(relatedItems, new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                int difference = byPrimaryThenSecondary.compare(a, b);
                if (difference != 0) {
                    return difference;
                }
                return ComparisonsKt.compareValues(((MediaRecord) a).getId(), ((MediaRecord) b).getId());
            }
        });
    }
}
