/*
 * Turns a stream of SSDP responses into renderer services by fetching and parsing each advertised
 * description location in its own child coroutine. A location is skipped once it has parsed or has
 * been tried twice, and while a fetch for it is still running. A semaphore lets at most four
 * fetches run at a time.
 */
package com.obnetor.xfdm.core.cast.internal

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** At most 4 descriptor fetches at a time; each location is fetched at most twice. */
internal fun Flow<SsdpResponse>.discoverRenderers(
    fetchXml: suspend (String) -> String,
    onFailure: (stage: String) -> Unit,
): Flow<AvTransportService> = channelFlow {
    // Holds locations whose description parsed without throwing, even when the parser returned
    // null, so they are never fetched again.
    val parsed = ConcurrentHashMap.newKeySet<String>()
    val inFlight = ConcurrentHashMap.newKeySet<String>()
    val attempts = mutableMapOf<String, Int>()
    val permits = Semaphore(4)

    this@discoverRenderers.collect { rsp ->
        val location = rsp.location
        if (location in parsed) return@collect
        // A failed fetch or parse leaves the location unparsed, so a later response for it can
        // retry. For example, a second failure sets the count to 2, and every later response for
        // that location is ignored.
        if ((attempts[location] ?: 0) >= 2) return@collect
        if (!inFlight.add(location)) return@collect
        attempts[location] = (attempts[location] ?: 0) + 1
        launch {
            try {
                permits.withPermit {
                    // Cancellation is rethrown so that stopping the flow is not reported as a
                    // fetch failure.
                    val xml = try { fetchXml(location) } catch (e: CancellationException) { throw e } catch (e: Exception) { onFailure("fetch"); return@withPermit }
                    val service = try { UpnpDescriptionParser.parseDeviceDescription(xml, location) } catch (e: Exception) { onFailure("parse"); return@withPermit }
                    parsed += location
                    service?.let { send(it) }
                }
            } finally { inFlight.remove(location) }
        }
    }
}
