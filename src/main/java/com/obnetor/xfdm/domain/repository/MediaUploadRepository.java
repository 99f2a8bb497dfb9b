/*
 * Three suspending queries, by AnimeQuery, DiscoverQuery or AudioUpload, each resolve to a
 * DiscoverPage, and metaTags resolves to a list of strings.
 */
package com.obnetor.xfdm.domain.repository;

import discover.AnimeQuery;
import discover.AudioUpload;
import discover.DiscoverPage;
import discover.DiscoverQuery;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface MediaUploadRepository {
  Object sageAnimes(AnimeQuery query, Continuation<? super DiscoverPage> continuation);

  Object discover(DiscoverQuery request, Continuation<? super DiscoverPage> continuation);

  /**
   * Takes an AudioUpload as its request, yet resolves to the same DiscoverPage type as the other
   * queries.
   */
  Object recentlyUpdated(AudioUpload request, Continuation<? super DiscoverPage> continuation);

  Object metaTags(Continuation<? super List<String>> continuation);
}
