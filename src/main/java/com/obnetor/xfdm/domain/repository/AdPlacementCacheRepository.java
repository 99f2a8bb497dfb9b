/*
 * A single suspending call that preloads the ad for a given AdPlacementCode; its result is an
 * untyped Object.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode;

import kotlin.coroutines.Continuation;

public interface AdPlacementCacheRepository {
  Object preloadAd(AdPlacementCode placement, Continuation continuation);
}
