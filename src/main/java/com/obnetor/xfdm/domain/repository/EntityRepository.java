/*
 * For a long id, observeEntity returns a Flow of AnimeAccess at once, while refreshEntity suspends
 * until it resolves one AnimeAccess.
 */
package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface EntityRepository {
  Flow<AnimeAccess> observeEntity(long id);

  Object refreshEntity(long id, Continuation<? super AnimeAccess> continuation);
}
