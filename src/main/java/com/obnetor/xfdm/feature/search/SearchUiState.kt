package com.obnetor.xfdm.feature.search

/**
 * Defaults give an idle screen: empty query, empty lists, every loading flag false and every error
 * null.
 */
internal data class SearchUiState(
    val query: String = "",
    val committedQuery: String? = null,
    val history: List<SearchHistoryEntry> = emptyList(),
    val randomRecommendations: List<ServerSearchItemDto> = emptyList(),
    val suggestions: List<SearchSuggestionDto> = emptyList(),
    val results: List<ServerSearchItemDto> = emptyList(),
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
