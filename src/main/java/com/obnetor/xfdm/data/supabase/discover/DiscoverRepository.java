package com.obnetor.xfdm.data.supabase.discover;

import kotlin.coroutines.Continuation;

import discover.AnimeQuery;
import discover.AudioUpload;
import discover.DiscoverQuery;

/**
 * Suspend-style queries; submitAudio takes an AudioUpload and fetchFilters takes no arguments.
 */
public interface DiscoverRepository {
    Object queryDiscover(DiscoverQuery discoverQuery, Continuation continuation);

    Object queryAnime(AnimeQuery animeQuery, Continuation continuation);

    Object submitAudio(AudioUpload audioUpload, Continuation continuation);

    Object fetchFilters(Continuation continuation);
}
