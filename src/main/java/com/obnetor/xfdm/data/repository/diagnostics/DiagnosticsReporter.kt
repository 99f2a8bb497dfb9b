package com.obnetor.xfdm.data.repository.diagnostics

/** Resolves a host for the diagnostics run and returns the lookup time in milliseconds. */
interface DiagnosticsReporter {
    suspend fun reportDiagnostic(host: String): Long
}
