/*
 * Anime search contract: a Flow of history items plus suspending calls for search, suggestions
 * with a limit, random picks with a limit, a gated-match check, clearing history, and removing one
 * entry.
 */
package com.obnetor.xfdm.domain.repository;

import app.anime.AnimeSearchInput;
import app.anime.AnimeSearchResult;
import app.anime.SearchHistoryItem;
import app.anime.SearchRandomAnime;
import app.anime.SearchSuggestion;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface MessageRepository {
  Flow<List<SearchHistoryItem>> observeSearchHistory();

  /**
   * Resolves an AnimeSearchInput to one AnimeSearchResult through the continuation.
   */
  Object searchAnimes(AnimeSearchInput animeSearchInput, Continuation<? super AnimeSearchResult> continuation);

  Object suggestAnimes(String query, int limit, Continuation<? super List<SearchSuggestion>> continuation);

  Object clearHistory(Continuation<? super Unit> continuation);

  Object getRandomAnimes(int limit, Continuation<? super List<SearchRandomAnime>> continuation);

  /**
   * Resolves to a boxed Boolean for the given query string.
   */
  Object hasGatedAnimeSearchMatch(String query, Continuation<? super Boolean> continuation);

  /**
   * Removes history by the query string rather than by a history item.
   */
  Object removeSearchHistory(String query, Continuation<? super Unit> continuation);
}
