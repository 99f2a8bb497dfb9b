/*
 * Two Flows, observeFavorites and observeFavoriteIds, plus suspending add and remove calls keyed
 * by a long id.
 */
package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface FavoriteRepository {
  Flow observeFavorites();

  Object addFavorite(long dramaId, Continuation continuation);

  Object removeFavorite(long dramaId, Continuation continuation);

  Flow observeFavoriteIds();
}
