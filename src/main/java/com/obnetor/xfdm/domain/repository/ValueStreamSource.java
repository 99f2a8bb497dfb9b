/*
 * The single member exposes values as a raw, untyped Flow.
 */
package com.obnetor.xfdm.domain.repository;

import kotlinx.coroutines.flow.Flow;

public interface ValueStreamSource {
  Flow observeValues();
}
