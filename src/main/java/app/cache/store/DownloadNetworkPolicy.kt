/*
 * Blocks a download only when cellular blocking is on, the transport is cellular and nothing
 * bypasses it.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport

fun isCellularDownloadBlocked(
    cellularBlockEnabled: Boolean,
    transport: NetworkTransport,
    bypassed: Boolean,
): Boolean = cellularBlockEnabled && transport == NetworkTransport.Cellular && !bypassed
