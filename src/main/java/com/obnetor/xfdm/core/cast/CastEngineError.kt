/*
 * Lists the kinds of failure a cast attempt can report.
 */
package com.obnetor.xfdm.core.cast

enum class CastEngineError {
    DiscoveryFailed,
    DeviceRejected,
    DeviceUnreachable,
    TransportFailed,
}
