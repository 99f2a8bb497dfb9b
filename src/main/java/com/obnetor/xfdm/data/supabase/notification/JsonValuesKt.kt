/*
 * Helpers turn JSON notification values into plain Kotlin types: timestamps that carry a UTC
 * offset become Instants, and JSON objects become string-valued maps.
 */
package com.obnetor.xfdm.data.supabase.notification

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun parseInstant(s: String): Instant = parseTimestamp(s)

/** Parses a timestamp that carries a UTC offset. */
internal fun parseTimestamp(s: String): Instant = OffsetDateTime.parse(s).toInstant()

/**
 * String primitives yield their raw content without quotes, and numbers their text, so 5 gives
 * "5". JSON null falls back to its JSON text "null".
 */
internal fun elementToString(element: JsonElement): String = when (element) {
    is JsonPrimitive -> element.jsonPrimitive.contentOrNull ?: element.toString()
    else -> element.toString()
}

/**
 * Nested objects and arrays become their JSON text.
 */
internal fun JsonObject.toStringMap(): Map<String, String> = mapValues { (_, v) -> elementToString(v) }
