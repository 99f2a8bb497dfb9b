package app.hiatus

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Hiatus state of an anime from its hiatus_until time: on hiatus while that time lies ahead.
 */
object HiatusRules {
    private val dateFormat = DateTimeFormatter.ofPattern("M月d日").withZone(ZoneId.of("Asia/Shanghai"))

    fun isHiatus(hiatusUntilEpochMillis: Long?, nowMillis: Long): Boolean =
        hiatusUntilEpochMillis != null && hiatusUntilEpochMillis > nowMillis

    /** "停播至 M月d日" while on hiatus, otherwise null. */
    fun hiatusText(hiatusUntilEpochMillis: Long?, nowMillis: Long): String? =
        if (isHiatus(hiatusUntilEpochMillis, nowMillis)) {
            "停播至 " + dateFormat.format(Instant.ofEpochMilli(hiatusUntilEpochMillis!!))
        } else {
            null
        }
}
