/*
 * Collects a diagnostics run into one report: create stores the steps, transport and endpoint
 * probes and derives the API status code and verdict from the steps with the two helpers, so those
 * fields match the steps unless the constructor is called directly.
 */
package app.diagnostics

import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticOutcome
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticStepId
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticVerdict
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport

data class NetworkDiagnosticsReport(
    val steps: List<DiagnosticStep>,
    val transport: NetworkTransport,
    val apiStatusCode: Int?,
    val verdict: DiagnosticVerdict,
    val endpoints: List<EndpointProbeResult>,
) {
    companion object {
        fun deriveVerdict(steps: List<DiagnosticStep>): DiagnosticVerdict {
            // Any step still Pending or Running makes the verdict Running, even when another step
            // has already Failed.
            val pending = steps.any { it.outcome == DiagnosticOutcome.Pending || it.outcome == DiagnosticOutcome.Running }
            if (pending) return DiagnosticVerdict.Running
            // Only the first Failed step in list order decides, so [DnsResolution Failed,
            // ApiReachability Failed] gives DnsUnreachable; with no failure, including an empty
            // list, the verdict is AllHealthy.
            val failed = steps.firstOrNull { it.outcome == DiagnosticOutcome.Failed }
                ?: return DiagnosticVerdict.AllHealthy
            return when (failed.id) {
                DiagnosticStepId.DeviceNetwork -> DiagnosticVerdict.DeviceOffline
                DiagnosticStepId.DnsResolution -> DiagnosticVerdict.DnsUnreachable
                DiagnosticStepId.ApiReachability -> DiagnosticVerdict.ServiceUnavailable
            }
        }

        fun findApiStatusCode(steps: List<DiagnosticStep>): Int? {
            val apiStep = steps.firstOrNull { it.id == DiagnosticStepId.ApiReachability }
            // Null when there is no ApiReachability step or its detail is not an HttpStatus, for
            // example a LatencyMillis.
            return (apiStep?.detail as? DiagnosticDetail.HttpStatus)?.code
        }

        fun create(
            steps: List<DiagnosticStep>,
            transport: NetworkTransport,
            endpoints: List<EndpointProbeResult>,
        ): NetworkDiagnosticsReport = NetworkDiagnosticsReport(
            steps = steps,
            transport = transport,
            apiStatusCode = findApiStatusCode(steps),
            verdict = deriveVerdict(steps),
            endpoints = endpoints,
        )
    }
}
