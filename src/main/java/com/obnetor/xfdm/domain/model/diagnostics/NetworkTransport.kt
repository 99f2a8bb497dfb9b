/*
 * Classifies the network transport type, with Other and None as distinct values.
 */
package com.obnetor.xfdm.domain.model.diagnostics

enum class NetworkTransport {
    Wifi,
    Cellular,
    Ethernet,
    Other,
    None
}
