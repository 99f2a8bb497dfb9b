/*
 * Stateless text helpers that turn fields of UPnP SOAP responses into app values: time strings
 * into milliseconds, transport-state strings into UpnpTransportState, and an element's text out of
 * raw XML by regex rather than a parser. The parsing helpers return null for input they cannot
 * read.
 */
package com.obnetor.xfdm.core.cast.internal

internal object SoapParser {
    // Parses UPnP time values of the form [H:]MM:SS[.fraction] into milliseconds.
    fun parseTimeMillis(value: String?): Long? {
        if (value.isNullOrBlank() || value.equals("NOT_IMPLEMENTED", ignoreCase = true)) {
            return null
        }
        val parts = value.trim().split(':')
        if (parts.size < 2) {
            return null
        }
        // The fraction after the dot is dropped: "1:02:03.500" gives 1*3600 + 2*60 + 3 = 3723 s,
        // returned as 3723000 ms; parts before the last three are ignored.
        val seconds = parts.last().substringBefore('.').toLongOrNull() ?: return null
        val minutes = parts[parts.size - 2].toLongOrNull() ?: return null
        // An hours part that is not a number counts as 0 instead of rejecting the whole value.
        val hours = if (parts.size > 2) parts[parts.size - 3].toLongOrNull() ?: 0L else 0L
        return (hours * 3600 + minutes * 60 + seconds) * 1000L
    }

    fun parseTransportState(value: String?): UpnpTransportState? {
        return when (value?.trim()?.uppercase()) {
            "PLAYING" -> UpnpTransportState.Playing
            "PAUSED", "PAUSED_PLAYBACK" -> UpnpTransportState.Paused
            "TRANSITIONING" -> UpnpTransportState.Buffering
            "STOPPED", "NO_MEDIA_PRESENT" -> UpnpTransportState.Stopped
            else -> null
        }
    }

    fun isStale(
        remainingMs: Long,
        ageMs: Long,
        lastSeenMs: Long?,
        stalenessThresholdMs: Long = 2_000L,
    ): Boolean {
        if (remainingMs > 0L) return true
        if (ageMs <= stalenessThresholdMs) return true
        return lastSeenMs != null && lastSeenMs <= stalenessThresholdMs
    }

    fun getXmlElementText(xml: String, localName: String): String? {
        if (xml.isEmpty() || localName.isEmpty()) {
            return null
        }
        val escapedName = Regex.escape(localName)
        // Finds the first element with this local name under any namespace prefix, with attributes
        // allowed, case-insensitive and across lines; the inner text is trimmed but its entities
        // are not unescaped.
        val pattern = Regex(
            pattern = "<(?:[\\w.-]+:)?$escapedName(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?$escapedName>",
            options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
        return pattern.find(xml)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
}
