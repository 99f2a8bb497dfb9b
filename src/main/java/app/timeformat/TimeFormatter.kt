/*
 * Turns instants, or timestamp strings parsed by IsoTimestampParser, into display text: fixed
 * date, time and date-time patterns, a month-day-time pattern with 月 and 日 literals, and relative
 * phrases for recent moments. Each String variant parses first and returns null when parsing
 * yields null; otherwise it delegates to its Instant variant. The shared formatters are immutable,
 * and each call attaches the zone through withZone.
 */
package app.timeformat

import app.timestamps.IsoTimestampParser
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TimeFormatter {
    private val DATE_TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    private val DATE: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)
    private val TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    /**
     * Month and day are unpadded, so March 5 at 09:07 prints as 3月5日 09:07.
     */
    private val MONTH_DAY_TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.ROOT)

    fun formatDate(instant: Instant, zoneId: ZoneId = ZoneId.systemDefault()): String {
        return DATE.withZone(zoneId).format(instant)
    }

    fun formatTime(instant: Instant, zoneId: ZoneId = ZoneId.systemDefault()): String {
        return TIME.withZone(zoneId).format(instant)
    }

    fun formatDateTime(instant: Instant, zoneId: ZoneId = ZoneId.systemDefault()): String {
        return DATE_TIME.withZone(zoneId).format(instant)
    }

    fun formatDateTimeString(value: String?, zoneId: ZoneId = ZoneId.systemDefault()): String? {
        return parseInstant(value)?.let { formatDateTime(it, zoneId) }
    }

    /**
     * Unlike the other Instant formatters, this one has no default zone, so the caller must pass
     * it.
     */
    fun formatMonthDayTime(instant: Instant, zoneId: ZoneId): String {
        return MONTH_DAY_TIME.withZone(zoneId).format(instant)
    }

    fun formatMonthDayTimeString(value: String?, zoneId: ZoneId = ZoneId.systemDefault()): String? {
        return parseInstant(value)?.let { formatMonthDayTime(it, zoneId) }
    }

    fun formatRelative(
        instant: Instant,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Instants after now clamp to zero seconds and read as 刚刚. The count is in whole seconds,
        // truncated.
        val seconds = Duration.between(instant, now).seconds.coerceAtLeast(0L)
        return when {
            seconds < 10 -> "刚刚"
            seconds < 60 -> "几秒前"
            // Each bucket divides with truncation, so 3700 seconds gives 3700 / 3600 = 1 and
            // prints 1小时前.
            seconds < 3600 -> "${seconds / 60}分钟前"
            seconds < 24 * 3600 -> "${seconds / 3600}小时前"
            seconds < 7 * 24 * 3600 -> "${seconds / (24 * 3600)}天前"
            else -> formatDateTime(instant, zoneId)
        }
    }

    fun formatRelativeString(
        value: String?,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String? {
        return parseInstant(value)?.let { formatRelative(it, now, zoneId) }
    }

    fun formatSmart(
        instant: Instant,
        now: Instant,
        zoneId: ZoneId,
    ): String {
        val seconds = Duration.between(instant, now).seconds.coerceAtLeast(0L)
        // Below seven days this uses the relative phrase. At or past seven days it shows only the
        // date, while formatRelative alone would show the date and time.
        return if (seconds < 7 * 24 * 3600) {
            formatRelative(instant, now, zoneId)
        } else {
            formatDate(instant, zoneId)
        }
    }

    fun formatSmartString(
        value: String?,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String? {
        return parseInstant(value)?.let { formatSmart(it, now, zoneId) }
    }

    private fun parseInstant(value: String?): Instant? = IsoTimestampParser.parseOrNull(value)
}
