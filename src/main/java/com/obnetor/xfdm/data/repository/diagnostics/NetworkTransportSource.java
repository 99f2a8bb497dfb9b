/*
 * Declares a single method, current, that returns a NetworkTransport; each implementation decides
 * how that value is obtained.
 */
package com.obnetor.xfdm.data.repository.diagnostics;

import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport;

public interface NetworkTransportSource {
    NetworkTransport current();
}
