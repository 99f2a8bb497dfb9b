/*
 * Runs a staged network check as a cold flow. Each call to run() builds its own ordered step table
 * and emits copies of it, so collections share no state. The local helpers mutate that table, and
 * only snapshot() and markRunning() emit. The three probes run in a fixed order: device transport,
 * then DNS timing for the injected host, then endpoint status codes.
 */
package com.obnetor.xfdm.data.repository.diagnostics

import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticOutcome
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticStepId
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport
import com.obnetor.xfdm.domain.repository.TaskRunner
import app.diagnostics.DiagnosticDetail
import app.diagnostics.DiagnosticStep
import app.diagnostics.EndpointProbeResult
import app.diagnostics.NetworkDiagnosticsReport
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * [TaskRunner] that walks [DiagnosticStepId] in order, emitting a
 * [NetworkDiagnosticsReport] snapshot after every step transition.
 *
 * Sequencing is linear with short-circuit: each step only runs if the one
 * before it passed. Once a step fails, the remaining steps are marked
 * [DiagnosticOutcome.Skipped] and the flow completes, so the final emission
 * already reflects the outcome.
 */
@Singleton
class NetworkDiagnosticsRepositoryImpl @Inject constructor(
    private val transportProbe: NetworkTransportSource,
    private val dnsProbe: DiagnosticsReporter,
    private val reachabilityProbe: DiagnosticsSource,
    @param:Named("xf_diagnostics_host") private val host: String,
) : TaskRunner {

    override fun run(): Flow<NetworkDiagnosticsReport> = flow {
        // A linked map keeps the steps in enum declaration order. Replacing an entry by key keeps
        // its position, so every report lists the steps in the same order.
        val steps = DiagnosticStepId.entries.associateWithTo(linkedMapOf()) { id ->
            DiagnosticStep(id = id, outcome = DiagnosticOutcome.Pending)
        }
        var transport: NetworkTransport = NetworkTransport.None
        var endpoints: List<EndpointProbeResult> = emptyList()

        suspend fun snapshot() {
            emit(NetworkDiagnosticsReport.create(steps.values.toList(), transport, endpoints))
        }

        suspend fun markRunning(id: DiagnosticStepId) {
            steps[id] = DiagnosticStep(id, DiagnosticOutcome.Running)
            snapshot()
        }

        // Settling a step does not emit anything, so each settle call must be followed by
        // snapshot() or the collector never sees the result.
        fun settle(id: DiagnosticStepId, outcome: DiagnosticOutcome, detail: DiagnosticDetail? = null) {
            steps[id] = DiagnosticStep(id, outcome, detail)
        }

        // This relies on the enum's declaration order matching the run order. For example, after
        // DeviceNetwork fails, every later entry, such as DnsResolution and ApiReachability,
        // becomes Skipped.
        fun skipRemaining(after: DiagnosticStepId) {
            DiagnosticStepId.entries.filter { it.ordinal > after.ordinal }
                .forEach { settle(it, DiagnosticOutcome.Skipped) }
        }

        // The first emission shows every step still Pending, before any probe runs.
        snapshot()

        // Step 1 – transport presence.
        markRunning(DiagnosticStepId.DeviceNetwork)
        transport = transportProbe.current()
        val hasTransport = transport != NetworkTransport.None
        settle(
            DiagnosticStepId.DeviceNetwork,
            if (hasTransport) DiagnosticOutcome.Passed else DiagnosticOutcome.Failed,
            DiagnosticDetail.Transport(transport),
        )
        snapshot()
        // A failure emits twice: first the failed step with the others still Pending, then the
        // skipped state as the final report.
        if (!hasTransport) {
            skipRemaining(DiagnosticStepId.DeviceNetwork)
            snapshot()
            return@flow
        }

        // Step 2 – DNS lookup of the configured host. A null latency means it
        // threw, which we treat as the endpoint being unreachable.
        markRunning(DiagnosticStepId.DnsResolution)
        val latencyMillis = try {
            dnsProbe.reportDiagnostic(host)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (latencyMillis != null) {
            settle(
                DiagnosticStepId.DnsResolution,
                DiagnosticOutcome.Passed,
                DiagnosticDetail.LatencyMillis(latencyMillis),
            )
        } else {
            settle(
                DiagnosticStepId.DnsResolution,
                DiagnosticOutcome.Failed,
                DiagnosticDetail.Unreachable,
            )
        }
        snapshot()
        if (latencyMillis == null) {
            skipRemaining(DiagnosticStepId.DnsResolution)
            snapshot()
            return@flow
        }

        // Step 3 – API reachability; a failed probe counts as no endpoints.
        markRunning(DiagnosticStepId.ApiReachability)
        endpoints = try {
            reachabilityProbe.loadSnapshot()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Both a thrown exception and a null result become an empty list. That leaves
            // anyReachable false and statusCode null, so the step fails with Unreachable.
            null
        } ?: emptyList()
        val anyReachable = endpoints.any { it.httpStatus != null && it.httpStatus < 400 }
        // Prefers the first status below 400, then falls back to the first non-null status. For
        // statuses [503, null, 200] the step passes with 200. For [503, 404] it fails and reports
        // 503.
        val statusCode = endpoints.firstOrNull { it.httpStatus != null && it.httpStatus < 400 }?.httpStatus
            ?: endpoints.firstNotNullOfOrNull { it.httpStatus }
        settle(
            DiagnosticStepId.ApiReachability,
            outcome = if (anyReachable) DiagnosticOutcome.Passed else DiagnosticOutcome.Failed,
            detail = statusCode?.let { DiagnosticDetail.HttpStatus(it) } ?: DiagnosticDetail.Unreachable,
        )
        snapshot()
    }

    companion object {
        fun extractHost(baseUrl: String): String = baseUrl.toHttpUrl().host
    }
}
