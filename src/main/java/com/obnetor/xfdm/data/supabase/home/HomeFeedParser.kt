/*
 * Turns raw home-feed JSON into a HomeFeed through HomeFeedDto. parse marks the result as cached
 * and uses the fetch time it is given. parseWithRawJson marks it as fresh, with no fetch time, and
 * returns the input text with it.
 */
package com.obnetor.xfdm.data.supabase.home

import app.home.HomeFeed
import kotlinx.serialization.json.Json
import javax.inject.Inject

class HomeFeedParser @Inject constructor() {
    /**
     * Decoding is lenient: unknown keys are ignored, and nulls for fields with defaults fall back
     * to those defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    fun parse(
        rawJson: String,
        fetchedAtEpochMillis: Long,
    ): HomeFeed {
        return json.decodeFromString<HomeFeedDto>(rawJson)
            .toDomain(
                fetchedAtEpochMillis = fetchedAtEpochMillis,
                isFromCache = true,
            )
    }

    fun parseWithRawJson(rawJson: String): RemoteHomeFeed {
        val dto = json.decodeFromString<HomeFeedDto>(rawJson)
        return RemoteHomeFeed(
            rawJson,
            dto.toDomain(
                fetchedAtEpochMillis = null,
                isFromCache = false,
            ),
        )
    }
}
