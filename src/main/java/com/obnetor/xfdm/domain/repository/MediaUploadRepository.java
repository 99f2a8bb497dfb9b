package com.obnetor.xfdm.domain.repository;

import discover.AnimeQuery;
import discover.AudioUpload;
import discover.DiscoverQuery;

import kotlin.coroutines.Continuation;

public interface MediaUploadRepository {
  Object uploadVideo(AnimeQuery videoQuery, Continuation continuation);

  Object uploadImage(DiscoverQuery imageQuery, Continuation continuation);

  Object uploadAudio(AudioUpload audioUpload, Continuation continuation);

  /**
   * cancelUpload takes no id, so it cannot single out one upload among several.
   */
  Object cancelUpload(Continuation continuation);
}
