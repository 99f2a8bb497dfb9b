/*
 * A single suspending call that stores a string value against an AdPlacementCode.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode;

import kotlin.coroutines.Continuation;

public interface AdPlacementWriter {
  Object saveAdPlacement(AdPlacementCode placement, String value, Continuation continuation);
}
