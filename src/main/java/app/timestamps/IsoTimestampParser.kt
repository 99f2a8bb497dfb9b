/*
 * Trims the text and turns ISO-8601 text into an Instant, trying the UTC instant form first and
 * then an offset date-time. Null, blank or unparseable input gives null, and parseOrThrow throws
 * instead.
 */
package app.timestamps

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

object IsoTimestampParser {
    fun parseOrThrow(value: String): Instant =
        parseOrNull(value) ?: throw DateTimeParseException("Unsupported ISO-8601 timestamp", value, 0)

    fun parseOrNull(value: String?): Instant? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) {
            return null
        }

        return runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
    }
}
