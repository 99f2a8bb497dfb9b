/*
 * Implements the comment, play and episode remote sources over one Supabase client. Playback,
 * cast, download and lease-renewal calls post to a single edge function, with headers and body
 * built by the request factory. Progress, danmaku, feedback and report calls go through Postgrest
 * RPCs or a table select. Every response is handed to the shared parser, which turns status, body
 * text and any Retry-After header into result types. External danmaku and the dandan mapping sync
 * use the raw Ktor client with their own timeouts and the shared retry delays, and own danmaku are
 * read page by page through loadDanmakuPages.
 */
package com.obnetor.xfdm.data.supabase.play

import android.os.SystemClock
import android.util.Log
import app.brasanex.BrasaNexResult
import app.brasanex.CommentReportResult
import app.brasanex.DanmakuRow
import app.brasanex.EpisodeProgress
import app.brasanex.MyBrasaNexList
import app.brasanex.PlayPreflightResult
import app.brasanex.SendDanmakuInput
import app.brasanex.SendDanmakuResult
import app.brasanex.SetPlayProgressInput
import app.brasanex.SetPlayProgressResult
import app.brasanex.SubmitBrasaNexInput
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.play.PlayPreflightVerdict
import com.obnetor.xfdm.domain.model.play.SetPlayProgressFailureCode
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SupabasePlaybackRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val postgrest: Postgrest,
    private val parser: PlaybackResponseParser,
    private val androidPlaybackRequestFactory: AndroidPlaybackRequestFactory,
    private val httpClient: HttpClient,
) : CommentRemoteSource,
    PlayRemoteSource,
    EpisodeRemoteSource {
    /**
     * Used here only to encode the dandan sync request body; ignoreUnknownKeys takes effect only
     * when decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Posts a Download action to the playback edge function. The factory gets the current access
     * token, or null when signed out, plus the project API key, and supplies every header and the
     * body. Status, body text and Retry-After all go to the parser, which decides the result.
     */
    override suspend fun issueMediaDownload(
        episodeId: Long,
        sessionToken: String?,
    ): MediaDownloadResult {
        val session = client.auth.currentSessionOrNull()
        val request = androidPlaybackRequestFactory.buildPlaybackRequest(
            action = AndroidPlaybackAction.Download,
            episodeId = episodeId,
            sessionToken = sessionToken,
            accessToken = session?.accessToken,
            supabaseApiKey = client.supabaseKey,
        )
        val response = httpClient.post(client.supabaseHttpUrl + FUNCTION_PATH) {
            request.headers.forEach { (name, value) -> header(name, value) }
            setBody(request.body)
        }
        return parser.parseMediaDownloadResponse(
            httpStatus = response.status.value,
            bodyText = response.bodyAsText(),
            retryAfterHeader = response.headers[HttpHeaders.RetryAfter],
        )
    }

    /**
     * Same flow as issueMediaDownload with the Cast action, parsed into a cast envelope result.
     */
    override suspend fun issueCast(
        episodeId: Long,
        sessionToken: String?,
    ): CastEnvelopeResult {
        val session = client.auth.currentSessionOrNull()
        val request = androidPlaybackRequestFactory.buildPlaybackRequest(
            action = AndroidPlaybackAction.Cast,
            episodeId = episodeId,
            sessionToken = sessionToken,
            accessToken = session?.accessToken,
            supabaseApiKey = client.supabaseKey,
        )
        val response = httpClient.post(client.supabaseHttpUrl + FUNCTION_PATH) {
            request.headers.forEach { (name, value) -> header(name, value) }
            setBody(request.body)
        }
        return parser.parseCastResponse(
            httpStatus = response.status.value,
            bodyText = response.bodyAsText(),
            retryAfterHeader = response.headers[HttpHeaders.RetryAfter],
        )
    }

    /**
     * Sends all given leases in one request from buildLeaseRenewalRequest to the same edge
     * function; a missing session is not checked here, and a null access token is passed to the
     * factory.
     */
    override suspend fun renewOfflineLeases(
        leases: List<OfflineLease>,
        sessionToken: String?,
    ): PlaybackLookupResult {
        val session = client.auth.currentSessionOrNull()
        val request = androidPlaybackRequestFactory.buildLeaseRenewalRequest(
            leases = leases,
            sessionToken = sessionToken,
            accessToken = session?.accessToken,
            supabaseApiKey = client.supabaseKey,
        )
        val response = httpClient.post(client.supabaseHttpUrl + FUNCTION_PATH) {
            request.headers.forEach { (name, value) -> header(name, value) }
            setBody(request.body)
        }
        return parser.parseOfflineLeaseRenewal(
            httpStatus = response.status.value,
            bodyText = response.bodyAsText(),
            retryAfterHeader = response.headers[HttpHeaders.RetryAfter],
        )
    }

    /**
     * Fetches third-party danmaku for a dandan episode id with up to three attempts, each bounded
     * by 5-second timeouts.
     */
    override suspend fun getExternalDanmaku(episodeId: Long): List<DanmakuRow> {
        // The xfdm.supabase.url setting points the external source at the replacement server, which answers api/v2/comment too.
        val entryPoint = (System.getProperty("xfdm.supabase.url") ?: "https://ext-danmaku.example").trim().trimEnd('/')
        // A setting that is blank after trimming fails at once, with no network call.
        if (entryPoint.isBlank()) throw IOException("external_danmaku_middleware_missing")
        val url = "$entryPoint/api/v2/comment/$episodeId?withRelated=true&chConvert=1"
        Log.d(TAG, "getExternalDanmaku request dandanEpisode=$episodeId url=$url")
        var lastError: Throwable? = null
        // The first failure waits 250 ms and the second 750 ms. After the third there is no delay,
        // because attempt 2 is not below RETRY_DELAYS_MS.size, so the loop falls through to the
        // throw.
        for (attempt in 0 until 3) {
            // A non-2xx status becomes an IOException inside runCatching, so it is retried like a
            // network or parse error; on success, return it leaves the whole function with the
            // rows.
            runCatching {
                val response = httpClient.get(url) {
                    header(HttpHeaders.Accept, "application/json")
                    timeout { configureDanmakuTimeout() }
                }
                if (response.status.value !in 200..299) {
                    Log.w(TAG, "getExternalDanmaku nonSuccess dandanEpisode=$episodeId status=${response.status.value}")
                    throw IOException("external_danmaku_http_${response.status.value}")
                }
                val rows = parser.parseExternalDanmakus(response.bodyAsText())
                Log.d(TAG, "getExternalDanmaku success dandanEpisode=$episodeId status=${response.status.value} rows=${rows.size}")
                rows
            }.onSuccess { return it }
                .onFailure {
                    lastError = it
                    Log.w(TAG, "getExternalDanmaku failed dandanEpisode=$episodeId attempt=${attempt + 1}", it)
                }
            if (attempt < RETRY_DELAYS_MS.size) delay(RETRY_DELAYS_MS[attempt])
        }
        // Rethrows the last attempt's error; the fallback IOException applies only if none was
        // recorded.
        throw lastError ?: IOException("external_danmaku_failed")
    }

    /**
     * Reads own danmaku through the get_danmaku_page RPC in pages of 500 up to 8000 rows, passing
     * the paging cursor as afterId.
     */
    override suspend fun getOwnDanmaku(
        episodeId: Long,
    ): List<DanmakuRow> = loadDanmakuPages(500, 8000) { cursor, limit ->
        postgrest.rpc(
            "get_danmaku_page",
            GetDanmakuPageRpcParams(
                episodeId = episodeId,
                afterId = cursor,
                limit = limit,
            ),
        ).let { parser.parseDanmakuList(it.data) }
    }

    /**
     * Returns null without querying when signed out; otherwise selects the single newest
     * play_progress row for the episode by last_played_at and leaves mapping to the parser.
     */
    override suspend fun getEpisodeProgress(
        episodeId: Long,
    ): EpisodeProgress? {
        if (client.auth.currentSessionOrNull() == null) return null
        return postgrest["play_progress"].select(EPISODE_PROGRESS_COLUMNS) {
            filter {
                eq("episode_id", episodeId)
            }
            order("last_played_at", Order.DESCENDING)
            limit(1)
        }.let { parser.parseEpisodeProgress(it.data) }
    }

    /**
     * Pages the caller's feedback through get_my_episode_feedback; occurrenceId, limit and offset
     * are passed through unchanged.
     */
    override suspend fun getMyBrasaNex(
        occurrenceId: String?,
        limit: Int,
        offset: Int,
    ): MyBrasaNexList = postgrest.rpc(
        "get_my_episode_feedback",
        MyBrasaNexRpcParams(
            occurrenceId = occurrenceId,
            limit = limit,
            offset = offset,
        ),
    ).let { parser.parseMyBrasaNex(it.data) }

    /**
     * Asks the sync-dandan-mapping function to map a dandan episode for an anime, returning the
     * mapped id, or null after RETRY_DELAYS_MS.size + 1 attempts (three with the current delays).
     */
    override suspend fun syncDandanMapping(
        animeId: Long,
        dandanEpisode: Long,
    ): Long? {
        val started = SystemClock.elapsedRealtime()
        // A non-2xx status, a null parse and a thrown error all end as null, and any null moves on
        // to the next attempt.
        repeat(RETRY_DELAYS_MS.size + 1) { attempt ->
            val mappedEpisodeId = kotlin.runCatching {
                val response = httpClient.post(client.supabaseHttpUrl + DANDAN_SYNC_FUNCTION_PATH) {
                    contentType(ContentType.Application.Json)
                    header("apikey", client.supabaseKey)
                    // The bearer token is added only when a session exists; the apikey header is
                    // always sent.
                    client.auth.currentSessionOrNull()?.accessToken?.let { token ->
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    setBody(json.encodeToString(DandanSyncRequestDto(animeId, dandanEpisode)))
                    // Each attempt is capped at 3 seconds, so the worst case is three timeouts
                    // plus 250 and 750 ms of delay, about 10 seconds.
                    timeout { configureSyncTimeout() }
                }
                // return@runCatching leaves only the lambda, so a bad status is treated like a
                // missing mapping rather than as an exception.
                if (response.status.value !in 200..299) return@runCatching null
                parser.parseMappedEpisodeId(response.bodyAsText())
            }.getOrElse { error ->
                Log.w(TAG, "syncDandanMapping failed anime=$animeId episode=$dandanEpisode attempt=${attempt + 1}", error)
                null
            }
            if (mappedEpisodeId != null) {
                Log.d(TAG, "syncDandanMapping success anime=$animeId episode=$dandanEpisode dandanEpisode=$mappedEpisodeId attempt=${attempt + 1} elapsedMs=${SystemClock.elapsedRealtime() - started}")
                return mappedEpisodeId
            }
            // Same delay pattern as getExternalDanmaku, with no sleep after the final attempt.
            if (attempt < RETRY_DELAYS_MS.size) delay(RETRY_DELAYS_MS[attempt])
        }
        Log.w(TAG, "syncDandanMapping unavailable anime=$animeId episode=$dandanEpisode elapsedMs=${SystemClock.elapsedRealtime() - started}")
        return null
    }

    /**
     * Submits feedback through submit_episode_feedback_v2. The description is cut to 200
     * characters, so a 250-character text sends its first 200, and the client version is cut to
     * 64. Diagnostics are converted with BrasaNexMapper before sending.
     */
    override suspend fun submitBrasaNex(
        input: SubmitBrasaNexInput,
    ): BrasaNexResult = postgrest.rpc(
        "submit_episode_feedback_v2",
        BrasaNexV2RpcParams(
            episodeId = input.episodeId,
            reason = input.reason.code,
            description = input.description?.take(200),
            clientSubmissionId = input.clientSubmissionId,
            occurredAt = input.occurredAt?.toString(),
            // Any platform other than "android" is sent as "android".
            clientPlatform = input.clientPlatform.takeIf { it == "android" } ?: "android",
            clientVersion = input.clientVersion?.take(64),
            playerCode = input.playerCode,
            isHls = input.isHls,
            diagnostics = BrasaNexMapper.Instance.toFeedbackMap(input.diagnostics),
            followUpOf = input.followUpOf,
            routeMode = input.routeMode.code,
        ),
    ).let { parser.parseBrasaNexResult(it.data) }

    /**
     * A signed-out caller gets a NotSignedIn failure with no RPC call.
     */
    override suspend fun setPlayProgress(
        input: SetPlayProgressInput,
    ): SetPlayProgressResult {
        if (client.auth.currentSessionOrNull() == null) {
            return SetPlayProgressResult.Failure(SetPlayProgressFailureCode.NotSignedIn)
        }
        // Negative position and duration are clamped to zero before narrowing to Int, so -120
        // becomes 0; a null duration stays null.
        return postgrest.rpc(
            function = "set_play_progress",
            parameters = SetPlayProgressRpcParams(
                episodeId = input.episodeId,
                positionMs = input.positionMs.coerceAtLeast(0L).toInt(),
                durationMs = input.durationMs?.coerceAtLeast(0L)?.toInt(),
                playerCode = input.playerCode,
            ),
        ).let { parser.parseSetPlayProgressResult(it.data) }
    }

    /**
     * Sends a danmaku through send_danmaku with the mode converted to its wire name; the parser
     * builds the result from the RPC data.
     */
    override suspend fun sendDanmaku(
        input: SendDanmakuInput,
    ): SendDanmakuResult = postgrest.rpc(
        "send_danmaku",
        SendDanmakuRpcParams(
            episodeId = input.episodeId,
            content = input.content,
            timeSeconds = input.timeSeconds,
            color = input.color,
            mode = input.mode.toWireName(),
        ),
    ).let { parser.parseSendDanmakuResult(it.data) }

    /**
     * Files a report through the generic report RPC, with targetType fixed to danmaku and the
     * reason's code.
     */
    override suspend fun reportDanmaku(
        commentId: Long,
        reason: CommentReportReason,
    ): CommentReportResult = postgrest.rpc(
        "report",
        ReportDanmakuRpcParams(
            targetType = "danmaku",
            targetId = commentId,
            reason = reason.code,
        ),
    ).let { parser.parseReportDanmakuResult(it.data) }

    /**
     * Any failure of track_anime_play is swallowed and the RPC result is ignored, so play tracking
     * does not fail the caller.
     */
    override suspend fun trackAnimePlay(
        animeId: Long,
        episodeId: Long,
        fingerprint: String,
    ) {
        kotlin.runCatching {
            postgrest.rpc(
                "track_anime_play",
                TrackAnimePlayRpcParams(
                    animeId = animeId,
                    episodeId = episodeId,
                    fingerprint = fingerprint,
                ),
            )
        }
    }

    /**
     * HEAD-probes a URL with 3-second timeouts. A 2xx or 3xx status gives Reachable, and any other
     * status, such as 404, gives Unreachable with its code. Any thrown error, a timeout included,
     * gives Inconclusive built from the verdict alone.
     */
    override suspend fun probePlaybackUrl(
        url: String,
    ): PlayPreflightResult = kotlin.runCatching {
        val response = httpClient.head(url) {
            timeout { configureProbeTimeout() }
        }
        val code = response.status.value
        val verdict = when (code) {
            in 200..399 -> PlayPreflightVerdict.Reachable
            else -> PlayPreflightVerdict.Unreachable
        }
        PlayPreflightResult(verdict, code)
    }.getOrElse {
        PlayPreflightResult(PlayPreflightVerdict.Inconclusive)
    }

    /**
     * Public entry for any playback action; it delegates to requestPlayback.
     */
    override suspend fun issueAndroidPlayback(
        action: AndroidPlaybackAction,
        episodeId: Long,
        sessionToken: String?,
    ): PlaybackOutcome = requestPlayback(action, episodeId, sessionToken)

    /**
     * Shares request building and posting with issueMediaDownload and issueCast, but passes the
     * requested action to parsePlaybackResponse so parsing can depend on which action was asked
     * for.
     */
    private suspend fun requestPlayback(
        action: AndroidPlaybackAction,
        episodeId: Long,
        sessionToken: String?,
    ): PlaybackOutcome {
        val session = client.auth.currentSessionOrNull()
        val request = androidPlaybackRequestFactory.buildPlaybackRequest(
            action = action,
            episodeId = episodeId,
            sessionToken = sessionToken,
            accessToken = session?.accessToken,
            supabaseApiKey = client.supabaseKey,
        )
        val response = httpClient.post(client.supabaseHttpUrl + FUNCTION_PATH) {
            request.headers.forEach { (name, value) -> header(name, value) }
            setBody(request.body)
        }
        return parser.parsePlaybackResponse(
            requestedAction = action,
            httpStatus = response.status.value,
            bodyText = response.bodyAsText(),
            retryAfterHeader = response.headers[HttpHeaders.RetryAfter],
        )
    }

    companion object {
        /**
         * Delays between retries. The array's size sets the attempt count of syncDandanMapping,
         * while getExternalDanmaku fixes its count at three.
         */
        val RETRY_DELAYS_MS = longArrayOf(250, 750)
        /**
         * Columns selected by getEpisodeProgress.
         */
        val EPISODE_PROGRESS_COLUMNS = Columns.list(
            "episode_id",
            "position_ms",
            "duration_ms",
            "last_player_code",
            "last_played_at",
        )

        /**
         * Edge function that every playback, cast, download and lease-renewal request in this
         * class is posted to.
         */
        private const val FUNCTION_PATH = "/functions/v1/issue-android-playback"
        private const val DANDAN_SYNC_FUNCTION_PATH = "/functions/v1/sync-dandan-mapping"

        /**
         * Five-second limits for each external danmaku attempt; probe and sync below use three
         * seconds.
         */
        private fun HttpTimeout.HttpTimeoutCapabilityConfiguration.configureDanmakuTimeout() {
            requestTimeoutMillis = 5_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 5_000
        }

        private fun HttpTimeout.HttpTimeoutCapabilityConfiguration.configureProbeTimeout() {
            requestTimeoutMillis = 3_000
            connectTimeoutMillis = 3_000
            socketTimeoutMillis = 3_000
        }

        private fun HttpTimeout.HttpTimeoutCapabilityConfiguration.configureSyncTimeout() {
            requestTimeoutMillis = 3_000
            connectTimeoutMillis = 3_000
            socketTimeoutMillis = 3_000
        }

        const val TAG = "XfdmPlaybackRemote"
    }
}

/**
 * Loads up to totalCount danmaku by cursor paging, asking for at most pageSize rows per call, and
 * returns them sorted by timeMs then id.
 */
internal suspend fun loadDanmakuPages(
    pageSize: Int,
    totalCount: Int,
    fetchPage: suspend (cursor: Long, limit: Int) -> DanmakuPage,
): List<DanmakuRow> {
    require(pageSize > 0)
    require(totalCount > 0)
    // Capacity is preallocated for the full budget, 8000 for getOwnDanmaku.
    val rows = ArrayList<DanmakuRow>(totalCount)
    var cursor = 0L
    var loaded = 0
    // Paging continues only while a page comes back full and budget remains; a short page is
    // treated as the last.
    do {
        // The last request shrinks to the remaining budget, e.g. with pageSize 500 and totalCount
        // 1200 the requests are 500, 500, 200.
        val requestSize = minOf(pageSize, totalCount - loaded)
        val page = fetchPage(cursor, requestSize)
        // A page reporting more raw rows than asked for, or a negative count, breaks the paging
        // contract and aborts the whole load.
        if (page.rawRowCount !in 0..requestSize) {
            throw IllegalArgumentException("danmaku_page_size_out_of_contract")
        }
        // An empty page ends paging, and rows already collected are kept.
        if (page.rawRowCount == 0) break
        val nextCursor = page.nextCursor ?: throw IOException("danmaku_pagination_cursor_missing")
        // The cursor must strictly advance, otherwise the loop could request the same page
        // forever.
        if (nextCursor <= cursor) throw IOException("danmaku_pagination_stalled")
        // Keep only rows past the previous cursor.
        rows += page.rows.filter { row -> row.id > cursor }
        // loaded counts raw rows, not filtered ones, so dropped rows still use up the budget.
        loaded += page.rawRowCount
        cursor = nextCursor
    } while (page.rawRowCount == requestSize && loaded < totalCount)
    // Rows arrive in cursor order, so they are re-sorted by time, with ties broken by id.
    return rows.sortedWith(compareBy<DanmakuRow> { it.timeMs }.thenBy { it.id })
}
