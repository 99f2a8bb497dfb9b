/*
 * A single suspending call that fetches the ad for a given AdPlacementCode; its result is an
 * untyped Object.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode;

import kotlin.coroutines.Continuation;

public interface AdPlacementRepository {
  Object fetchAd(AdPlacementCode placement, Continuation continuation);
}
