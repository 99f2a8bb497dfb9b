package com.obnetor.xfdm.data.repository.diagnostics

import app.diagnostics.EndpointProbeResult

/** Probes the backend endpoints for the diagnostics run. */
interface DiagnosticsSource {
    suspend fun loadSnapshot(): List<EndpointProbeResult>
}
