package com.obnetor.xfdm.data.supabase.search;

import app.anime.AnimeSearchInput;
import app.anime.AnimeSearchResult;
import app.anime.SearchRandomAnime;
import app.anime.SearchSuggestion;
import app.remote.RemotePayload;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Suspending calls. searchAnimes takes a structured input, while suggestAnimes takes a raw query and
 * a count.
 */
public interface SearchRemoteSource {
    Object getRandomAnimes(int limit, Continuation<? super List<SearchRandomAnime>> continuation);

    Object hasGatedAnimeSearchMatch(String queryText, Continuation<? super Boolean> continuation);

    Object searchAnimes(AnimeSearchInput input, Continuation<? super RemotePayload<AnimeSearchResult>> continuation);

    Object suggestAnimes(String queryText, int limit, Continuation<? super List<SearchSuggestion>> continuation);
}
