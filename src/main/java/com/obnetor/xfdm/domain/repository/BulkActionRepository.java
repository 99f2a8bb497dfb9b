/*
 * A single suspending deleteAll call that takes a raw Set of ids.
 */
package com.obnetor.xfdm.domain.repository;

import java.util.Set;

import kotlin.coroutines.Continuation;

public interface BulkActionRepository {
  Object deleteAll(Set ids, Continuation continuation);
}
