/*
 * Identifies each diagnostic check: device network, name resolution and API reachability.
 */
package com.obnetor.xfdm.domain.model.diagnostics

enum class DiagnosticStepId {
    DeviceNetwork,
    DnsResolution,
    ApiReachability
}
