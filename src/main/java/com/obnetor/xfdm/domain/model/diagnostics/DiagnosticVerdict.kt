/*
 * Gives the overall diagnostic result, either still running or one summarised condition.
 */
package com.obnetor.xfdm.domain.model.diagnostics

enum class DiagnosticVerdict {
    Running,
    DeviceOffline,
    DnsUnreachable,
    ServiceUnavailable,
    AllHealthy
}
