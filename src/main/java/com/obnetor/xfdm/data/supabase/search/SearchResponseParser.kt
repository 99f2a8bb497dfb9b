package com.obnetor.xfdm.data.supabase.search

import app.anime.AnimeSearchResult
import app.anime.SearchRandomAnime
import app.anime.SearchSuggestion
import kotlinx.serialization.json.Json
import javax.inject.Inject

class SearchResponseParser @Inject constructor() {
    /**
     * Unknown keys are ignored, and nulls for non-nullable defaulted properties fall back to the
     * default rather than throwing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    fun parseSearchAnimeResult(rawJson: String): AnimeSearchResult =
        json.decodeFromString<List<SearchAnimeRowDto>>(rawJson).toAnimePage()

    fun parseSearchSuggestions(rawJson: String): List<SearchSuggestion> =
        json.decodeFromString<List<SearchSuggestionRowDto>>(rawJson)
            .map { it.toDomain() }

    fun parseBoolean(rawJson: String): Boolean =
        json.decodeFromString<Boolean>(rawJson)

    fun parseRandomAnimeRows(rawJson: String): List<SearchRandomAnime> =
        json.decodeFromString<List<RandomAnimeRowDto>>(rawJson)
            .map { it.toDomain() }
}
