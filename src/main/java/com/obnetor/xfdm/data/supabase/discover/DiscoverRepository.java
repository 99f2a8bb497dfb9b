/*
 * Declares discover queries, each suspend-style and resolving to a RemotePayload: a DiscoverPage
 * from a free search query, from a feed built on an AnimeQuery, or from an audio upload, and a
 * list of tag strings from getTrendingTags.
 */
package com.obnetor.xfdm.data.supabase.discover;

import app.remote.RemotePayload;

import java.util.List;

import kotlin.coroutines.Continuation;

import discover.AnimeQuery;
import discover.AudioUpload;
import discover.DiscoverPage;
import discover.DiscoverQuery;

/**
 * Suspend-style queries; getDiscoverSectionByAudio takes an AudioUpload and getTrendingTags takes
 * no arguments.
 */
public interface DiscoverRepository {
    Object searchDiscover(DiscoverQuery discoverQuery, Continuation<? super RemotePayload<DiscoverPage>> continuation);

    Object getDiscoverFeed(AnimeQuery animeQuery, Continuation<? super RemotePayload<DiscoverPage>> continuation);

    Object getDiscoverSectionByAudio(AudioUpload audioUpload, Continuation<? super RemotePayload<DiscoverPage>> continuation);

    Object getTrendingTags(Continuation<? super RemotePayload<List<String>>> continuation);
}
