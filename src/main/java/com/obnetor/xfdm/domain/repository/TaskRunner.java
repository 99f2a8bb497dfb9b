/*
 * The single member, run, returns a raw Flow without suspending.
 */
package com.obnetor.xfdm.domain.repository;

import kotlinx.coroutines.flow.Flow;

public interface TaskRunner {
  Flow run();
}
