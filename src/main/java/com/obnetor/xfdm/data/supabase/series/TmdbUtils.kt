/*
 * Turns loose JSON values into numbers and image paths into full image URLs. The get functions
 * only forward to the parse and build functions. Each parse function reads the element as a JSON
 * primitive and tries its typed accessor first. If that fails, it parses the raw text. It yields
 * null for a null element, JSON null or unreadable text.
 */
package com.obnetor.xfdm.data.supabase.series

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun getDouble(element: JsonElement?): Double? {
    return parseDouble(element)
}

fun getInt(element: JsonElement?): Int? {
    return parseInt(element)
}

fun getLong(element: JsonElement?): Long? {
    return parseLong(element)
}

fun getImageUrl(path: String?, size: String): String? {
    return buildImageUrl(path, size)
}

// Accepts both numeric and string-encoded JSON primitives.
fun parseDouble(element: JsonElement?): Double? {
    return element?.jsonPrimitive?.let { el ->
        el.doubleOrNull ?: el.content.toDoubleOrNull()
    }
}

fun parseInt(element: JsonElement?): Int? {
    return element?.jsonPrimitive?.let { el ->
        el.intOrNull ?: el.content.toIntOrNull()
    }
}

fun parseLong(element: JsonElement?): Long? {
    return element?.jsonPrimitive?.let { el ->
        el.longOrNull ?: el.content.toLongOrNull()
    }
}

fun nonBlankOrNull(value: String?): String? {
    // Whitespace-only strings count as missing, so callers get null instead of blank text.
    return value.takeUnless { it.isNullOrBlank() }
}

fun buildImageUrl(path: String?, size: String): String? {
    // A null or blank path gives null, so no URL ends in a bare size segment.
    val value = nonBlankOrNull(path) ?: return null
    // Example: "abc.jpg" with size "w500" gives .../t/p/w500/abc.jpg. A path that already starts
    // with "/" gets no second slash.
    val normalized = if (value.startsWith("/")) value else "/$value"
    return "https://image.tmdb.org/t/p/$size$normalized"
}
