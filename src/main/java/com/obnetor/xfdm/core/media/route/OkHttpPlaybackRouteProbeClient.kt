/*
 * Probes several playback routes at once by asking each URL for its first bytes with an HTTP Range
 * request, then sorts each answer into a PlaybackProbeOutcome. sample starts one coroutine per
 * route on the IO dispatcher, and each one runs runProbe. runProbe waits for the OkHttp response
 * and, on a 206 answer, passes it to readProbeBody, which checks the headers and the first MP4 box
 * and then streams the window. Each RouteProbe holds volatile state that its probe coroutine
 * writes and that the monitor and the final mapping read. The first probe to fill its window
 * completes a shared deferred, and the monitor then cancels the others, all within a budget of
 * timeoutMillis.
 */
package com.obnetor.xfdm.core.media.route

import app.brasanex.PlaybackProbeSample
import com.obnetor.xfdm.core.media.auth.isJsonContentType
import com.obnetor.xfdm.domain.model.play.PlaybackProbeOutcome
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * probeBytes caps the requested window (524_288 by default). timeoutMillis limits each HTTP phase
 * and also the whole sample call. nanoTime can be injected so elapsed times can be controlled.
 */
class OkHttpPlaybackRouteProbeClient(
    baseClient: OkHttpClient,
    private val probeBytes: Long = 524_288L,
    private val timeoutMillis: Long = 3_000L,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nanoTime: () -> Long = System::nanoTime,
) : RouteMetricsSource {
    /**
     * The derived client limits connect, read and whole-call time to timeoutMillis each, and it
     * does not follow redirects that switch between http and https.
     */
    private val httpClient: OkHttpClient = baseClient.newBuilder()
        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .followSslRedirects(false)
        .build()

    override suspend fun sample(
        routes: List<PlaybackRouteProbeTarget>,
    ): List<PlaybackProbeSample> {
        if (routes.isEmpty()) {
            return emptyList()
        }

        // Results keep the input order, because probes and results are both built with map over
        // the same list.
        val probes = routes.map(::RouteProbe)
        // Completing the deferred has effect only once, so any later winners change nothing.
        val completed = CompletableDeferred<Unit>()
        try {
            // On timeout the inner scope is cancelled and null is ignored, so each probe keeps
            // whatever state it had reached.
            withTimeoutOrNull(timeoutMillis) {
                coroutineScope {
                    val jobs = probes.map { probe ->
                        launch(ioDispatcher) {
                            runProbe(probe) { completed.complete(Unit) }
                        }
                    }
                    // Once one probe has read its full window, stop the others.
                    val monitor = launch {
                        completed.await()
                        // Cancelling a call aborts a blocking socket read that ensureActive alone
                        // cannot interrupt. Losers then usually end as Partial or TransportFailure
                        // through the IOException path.
                        probes.forEach { probe ->
                            if (probe.outcome != PlaybackProbeOutcome.FullSuccess) {
                                probe.call?.cancel()
                            }
                        }
                        jobs.forEach(Job::cancel)
                    }
                    // The monitor must be cancelled here, because if no probe wins, completed
                    // never fires and coroutineScope would never return.
                    jobs.joinAll()
                    monitor.cancel()
                }
            }
        } finally {
            // This also runs after a timeout or a thrown exception, so no request outlives sample.
            probes.forEach { probe -> probe.call?.cancel() }
        }

        return probes.map(RouteProbe::toResult)
    }

    private suspend fun runProbe(
        probe: RouteProbe,
        onWinner: () -> Unit,
    ) {
        val target = probe.target
        // An expected size in 1 until probeBytes is used as it is, and anything else falls back to
        // probeBytes. For example, 1000 gives bytes=0-999, while null, 0 or 1_000_000 gives
        // bytes=0-524287.
        val expectedBytes = target.expectedBytes.clampProbeBytes()
        val request = Request.Builder()
            .url(target.url)
            .header("Range", "bytes=0-${expectedBytes - 1L}")
            .header("Accept-Encoding", "identity")
            .build()
        val call = httpClient.newCall(request)
        // The call is stored before it runs so the monitor and the finally block can cancel it.
        probe.call = call
        val startedAt = nanoTime()
        try {
            call.awaitResponse().use { response ->
                when {
                    // The order of these cases matters. A successful JSON body is treated as an
                    // auth rejection before the 200 and 206 cases, so a JSON error page is never
                    // counted as media. A 200 means the server ignored Range, and any other code,
                    // such as 3xx or 416, becomes HttpError.
                    response.code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        response.code == HttpURLConnection.HTTP_FORBIDDEN -> {
                        probe.recordOutcome(PlaybackProbeOutcome.AuthRejected)
                    }
                    response.isSuccessful &&
                        response.header("Content-Type")?.let(::isJsonContentType) == true -> {
                        probe.recordOutcome(PlaybackProbeOutcome.AuthRejected)
                    }
                    response.code == HttpURLConnection.HTTP_OK -> {
                        probe.recordOutcome(PlaybackProbeOutcome.RangeIgnored)
                    }
                    response.code == HttpURLConnection.HTTP_PARTIAL -> {
                        readProbeBody(
                            probe = probe,
                            response = response,
                            expectedBytes = expectedBytes,
                            startedAt = startedAt,
                            onWinner = onWinner,
                        )
                    }
                    else -> {
                        probe.recordOutcome(PlaybackProbeOutcome.HttpError)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            if (probe.outcome == null) {
                if (probe.headerValid && probe.bytesReceived > 0L) {
                    probe.recordOutcome(PlaybackProbeOutcome.Partial)
                } else {
                    probe.recordOutcome(PlaybackProbeOutcome.TransportFailure)
                }
            }
        }
    }

    private suspend fun readProbeBody(
        probe: RouteProbe,
        response: Response,
        expectedBytes: Long,
        startedAt: Long,
        onWinner: () -> Unit,
    ) {
        val contentEncoding = response.header("Content-Encoding")
        if (contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)) {
            probe.recordOutcome(PlaybackProbeOutcome.InvalidContent)
            return
        }

        // The answer must start at byte 0. A missing or unparseable header is also rejected.
        val contentRange = parseContentRange(response.header("Content-Range"))
        if (contentRange == null || contentRange.start != 0L) {
            probe.recordOutcome(PlaybackProbeOutcome.InvalidContent)
            return
        }

        // Only a positive expected size is compared. For example, expected 1000 against
        // Content-Range total 2000 means the route serves a different file.
        val expectedTotal = probe.target.expectedBytes?.takeIf { it > 0L }
        if (expectedTotal != null && contentRange.total != null && contentRange.total != expectedTotal) {
            probe.recordOutcome(PlaybackProbeOutcome.MetadataMismatch)
            return
        }

        // The answer is accepted if it ends where the window ends, or if it covers a whole file no
        // larger than the window. For example, a request for bytes=0-524287 of a 300000-byte file
        // may return bytes 0-299999/300000.
        val probeWindowMatches = contentRange.endInclusive == expectedBytes - 1L
        val promisedWholeFile = contentRange.total != null &&
            contentRange.endInclusive == contentRange.total - 1L &&
            contentRange.total <= expectedBytes
        if (!probeWindowMatches && !promisedWholeFile) {
            probe.recordOutcome(PlaybackProbeOutcome.InvalidContent)
            return
        }

        // In the whole-file example above, this gives min(524288, 300000) = 300000 bytes to read.
        val targetBytes = minOf(expectedBytes, contentRange.endInclusive + 1L)
        val source = response.body?.source() ?: run {
            probe.recordOutcome(PlaybackProbeOutcome.TransportFailure)
            return
        }
        val buffer = ByteArray(8192)
        // This holds the first 12 bytes (MIN_BOX_SIZE + 4), and only then is the box check made.
        val signature = ByteArray(MIN_BOX_SIZE + 4)
        var signatureLength = 0
        var read = 0L
        while (read < targetBytes) {
            currentCoroutineContext().ensureActive()
            // The read length is capped so the loop never reads past targetBytes.
            val count = source.read(
                buffer,
                0,
                minOf(buffer.size.toLong(), targetBytes - read).toInt(),
            )
            // The body ended before the window was full. bytesReceived keeps its last value.
            if (count == -1) {
                probe.recordOutcome(PlaybackProbeOutcome.TransportFailure)
                return
            }
            // The first box header decides whether the body looks like MP4 at all.
            if (signatureLength < signature.size) {
                val copied = minOf(count, signature.size - signatureLength)
                buffer.copyInto(signature, startIndex = 0, endIndex = copied, destinationOffset = signatureLength)
                signatureLength += copied
                // The check runs once 12 bytes are collected, or earlier if the body ends first,
                // in which case looksLikeMp4Box fails because fewer than 12 bytes are present.
                if (signatureLength >= signature.size || read + count >= targetBytes) {
                    if (!looksLikeMp4Box(signature, signatureLength)) {
                        probe.recordOutcome(PlaybackProbeOutcome.InvalidContent)
                        return
                    }
                    probe.headerValid = true
                }
            }
            read += count
            // Valid bytes stay 0 until the header passes, so a loser cut off before 12 bytes
            // reports no valid bytes.
            probe.bytesReceived = if (probe.headerValid) read else 0L
            probe.elapsedNanos = (nanoTime() - startedAt).coerceAtLeast(1L)
        }
        // FullSuccess is recorded before onWinner, so the monitor sees it and leaves this call
        // alone.
        probe.recordOutcome(PlaybackProbeOutcome.FullSuccess)
        onWinner()
    }

    private fun Long?.clampProbeBytes(): Long =
        this?.takeIf { it in 1 until probeBytes } ?: probeBytes

    /**
     * Turns OkHttp's callback into a suspending call. The isActive checks and the close-on-cancel
     * lambda make sure a response that is never handed over is closed. invokeOnCancellation
     * cancels the underlying call when the coroutine is cancelled.
     */
    private suspend fun Call.awaitResponse(): Response =
        suspendCancellableCoroutine { continuation ->
            enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (continuation.isActive) {
                        continuation.resume(response) { response.close() }
                    } else {
                        response.close()
                    }
                }
            })
            continuation.invokeOnCancellation { cancel() }
        }

    private fun parseContentRange(value: String?): ContentRange? {
        val normalized = value?.trim().orEmpty()
        val match = CONTENT_RANGE_PATTERN.matchEntire(normalized) ?: return null
        val start = match.groupValues[1].toLongOrNull() ?: return null
        val endInclusive = match.groupValues[2].toLongOrNull() ?: return null
        if (endInclusive < start) {
            return null
        }
        val totalToken = match.groupValues[3]
        val total = totalToken.toLongOrNull()
            ?.takeIf { it > endInclusive }
        if (totalToken != "*" && total == null) {
            return null
        }
        return ContentRange(
            start = start,
            endInclusive = endInclusive,
            total = total,
        )
    }

    /**
     * Reads a big-endian size and a four-character type. A size of 1 (the ISO BMFF 64-bit size
     * marker) or 8 and above is allowed, so size 0 is rejected. For example, size 32 with type
     * ftyp passes.
     */
    private fun looksLikeMp4Box(bytes: ByteArray, length: Int): Boolean {
        if (length < MIN_BOX_SIZE + 4) {
            return false
        }
        val boxSize = bytes.fourCcToUnsignedInt(0)
        if (boxSize != 1L && boxSize < MIN_BOX_SIZE) {
            return false
        }
        val boxType = String(bytes, offset = 4, length = 4, charset = Charsets.US_ASCII)
        return boxType in KNOWN_BOX_TYPES
    }

    /**
     * The masks stop sign extension. For example, bytes 0x00 0x00 0x01 0x00 give 256, and 0xFF
     * 0xFF 0xFF 0xFF give 4294967295.
     */
    private fun ByteArray.fourCcToUnsignedInt(offset: Int): Long =
        ((this[offset].toLong() and 0xffL) shl 24) or
            ((this[offset + 1].toLong() and 0xffL) shl 16) or
            ((this[offset + 2].toLong() and 0xffL) shl 8) or
            (this[offset + 3].toLong() and 0xffL)

    /**
     * The fields are volatile because the probe coroutine writes them on an IO thread, while the
     * monitor and sample read them.
     */
    private class RouteProbe(
        val target: PlaybackRouteProbeTarget,
    ) {
        @Volatile
        var call: Call? = null

        @Volatile
        var headerValid: Boolean = false

        @Volatile
        var bytesReceived: Long = 0L

        @Volatile
        var elapsedNanos: Long = 1L

        @Volatile
        var outcome: PlaybackProbeOutcome? = null

        // The first outcome stays. A later one, such as an IOException after a failed content
        // check, is ignored.
        fun recordOutcome(finalOutcome: PlaybackProbeOutcome) {
            if (outcome != null) {
                return
            }

            outcome = finalOutcome
        }

        // A probe with no outcome, for example one stopped by the overall timeout while reading,
        // is reported as Partial.
        fun toResult(): PlaybackProbeSample =
            PlaybackProbeSample(
                candidateIndex = target.candidateIndex,
                outcome = outcome ?: PlaybackProbeOutcome.Partial,
                validBytes = bytesReceived,
                elapsedNanos = elapsedNanos,
            )
    }

    private data class ContentRange(
        val start: Long,
        val endInclusive: Long,
        val total: Long?,
    )

    private companion object {
        /**
         * The pattern needs exactly one space after "bytes". Only leading and trailing whitespace
         * is trimmed before matching.
         */
        private val CONTENT_RANGE_PATTERN =
            Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")
        private const val MIN_BOX_SIZE = 8
        private val KNOWN_BOX_TYPES = setOf(
            "ftyp",
            "styp",
            "moov",
            "mdat",
            "free",
            "skip",
            "wide",
            "pdin",
            "sidx",
        )
    }
}
