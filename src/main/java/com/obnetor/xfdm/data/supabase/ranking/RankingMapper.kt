/*
 * Reads JSON numbers leniently and maps ranking rows into a page with a total.
 */
package com.obnetor.xfdm.data.supabase.ranking

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import ranking.RankingPage

internal fun JsonElement?.readDouble(): Double? = parseDouble(this)

internal fun parseDouble(el: JsonElement?): Double? {
    val p = el?.jsonPrimitive ?: return null
    // A quoted value like "4.5" still parses through its content.
    return p.doubleOrNull ?: p.content.toDoubleOrNull()
}

/**
 * The total comes from the first row, and an empty list gives 0.
 */
internal fun List<RankingAnimeRowDto>.toRankingPage(): RankingPage = RankingPage(
    items = map { it.toDomain() },
    total = firstOrNull()?.totalCount ?: 0L,
)
