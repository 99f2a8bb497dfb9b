/*
 * Reads the current NetworkTransport directly, and observeTransport exposes it as a Flow.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport;

import kotlinx.coroutines.flow.Flow;

public interface NetworkTransportRepository {
  NetworkTransport getTransport();

  Flow observeTransport();
}
