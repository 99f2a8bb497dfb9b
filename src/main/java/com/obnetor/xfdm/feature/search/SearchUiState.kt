/*
 * An immutable snapshot of the search screen, with defaults describing an empty screen: a blank
 * query, no committed query, empty lists, a zero total, nothing loading and no errors. The random,
 * suggestion and search loads each have their own loading flag and error string, so each can be
 * shown or fail on its own.
 */
package com.obnetor.xfdm.feature.search

import app.anime.SearchAnimeCard
import app.anime.SearchHistoryItem
import app.anime.SearchRandomAnime
import app.anime.SearchSuggestion

data class SearchUiState(
    val query: String = "",
    val committedQuery: String? = null,
    val history: List<SearchHistoryItem> = emptyList(),
    val randomRecommendations: List<SearchRandomAnime> = emptyList(),
    val suggestions: List<SearchSuggestion> = emptyList(),
    val results: List<SearchAnimeCard> = emptyList(),
    val resultTotal: Long = 0L,
    val hasGatedMatch: Boolean = false,
    val isRandomLoading: Boolean = false,
    val isSuggesting: Boolean = false,
    val isSearching: Boolean = false,
    val randomError: String? = null,
    val suggestionError: String? = null,
    val searchError: String? = null,
    val toastMessage: String? = null,
)
