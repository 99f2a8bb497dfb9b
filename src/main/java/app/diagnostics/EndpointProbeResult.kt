/*
 * Probe result for one host, with an HTTP status that may be null.
 */
package app.diagnostics

data class EndpointProbeResult(
    val host: String,
    val httpStatus: Int?,
)
