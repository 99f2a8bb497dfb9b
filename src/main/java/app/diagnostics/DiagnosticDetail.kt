/*
 * Closed set of details a diagnostic step can carry: unreachable, an HTTP status code, a latency
 * in milliseconds, or a network transport.
 */
package app.diagnostics

import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport

sealed interface DiagnosticDetail {
    data object Unreachable : DiagnosticDetail
    data class HttpStatus(val code: Int) : DiagnosticDetail
    data class LatencyMillis(val millis: Long) : DiagnosticDetail
    data class Transport(val transport: NetworkTransport) : DiagnosticDetail
}
