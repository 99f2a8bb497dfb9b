package com.obnetor.xfdm.domain.repository;

import kotlinx.coroutines.flow.Flow;

public interface ConnectionStateRepository {
  /**
   * Raw Flow; no element type is declared at this level.
   */
  Flow observeConnection();
}
