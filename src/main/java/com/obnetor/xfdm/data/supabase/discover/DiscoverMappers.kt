/*
 * Reads JSON values as optional doubles and maps DTO rows into a DiscoverPage.
 */
package com.obnetor.xfdm.data.supabase.discover

import discover.DiscoverPage
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

fun JsonElement?.toDoubleValue(): Double? = asDouble()

// Numeric primitives are read directly; string primitives are parsed from their content.
fun JsonElement?.asDouble(): Double? {
    // A non-primitive element makes jsonPrimitive throw, while JSON null ends up as null.
    val content = this?.jsonPrimitive ?: return null
    return content.doubleOrNull
        ?: content.content.toDoubleOrNull()
}

/**
 * The total comes from the first row's totalCount, and an empty list gives 0.
 */
internal fun List<DiscoverAnimeRowDto>.toPage(): DiscoverPage {
    return DiscoverPage(
        items = map { it.toDomain() },
        total = firstOrNull()?.totalCount ?: 0L
    )
}
