/*
 * Decodes a raw JSON array of browse rows and hands the list to the rows mapper.
 */
package com.obnetor.xfdm.data.supabase.browse

import browse.BrowseAnimePage
import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class BrowseResponseParser @Inject constructor() {
    /**
     * Unknown keys are skipped, and coerceInputValues swaps invalid inputs, such as null for a
     * non-nullable field, for property defaults.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        coerceInputValues = true
    }

    fun parseBrowseResponse(rawJson: String): BrowseAnimePage {
        val dtos = json.decodeFromString(ListSerializer(BrowseAnimeRowDto.serializer()), rawJson)
        return BrowseAnimeRowsMapper.toDomainPage(dtos)
    }
}
