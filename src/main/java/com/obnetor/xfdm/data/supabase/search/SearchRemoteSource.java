package com.obnetor.xfdm.data.supabase.search;

import app.anime.AnimeSearchInput;

import kotlin.coroutines.Continuation;

/**
 * Suspending calls. search takes a structured input, while searchPage takes a raw query and page.
 */
public interface SearchRemoteSource {
    Object fetchHotWords(int pageSize, Continuation continuation);

    Object fetchSuggestions(String query, Continuation continuation);

    Object search(AnimeSearchInput input, Continuation continuation);

    Object searchPage(String query, int page, Continuation continuation);
}
