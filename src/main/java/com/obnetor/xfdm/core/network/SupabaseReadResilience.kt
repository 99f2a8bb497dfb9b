/*
 * Makes read-only Supabase REST calls to one origin more tolerant of slow or failing upstreams.
 * installSupabaseReadResilience retries reads on gateway-style statuses and on timeout or I/O
 * failures. Retries use a jittered delay and longer timeouts. It then installs HttpTimeout and a
 * plugin that sets the timeouts for reads. Both rely on isReadRequest, which treats GET and HEAD
 * on table paths and POST to listed RPCs as reads, so other requests are never retried or given
 * these timeouts.
 */
package com.obnetor.xfdm.core.network

import io.ktor.client.HttpClientConfig
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.ClientPluginBuilder
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.timeout
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random

val SupabaseReadTimeoutPlugin = createClientPlugin("SupabaseReadTimeout", ::EndpointSettings) {
    configureSupabaseReadTimeout()
}

private val retryStatusCodes = setOf(
    HttpStatusCode.BadGateway,
    HttpStatusCode.ServiceUnavailable,
    HttpStatusCode.GatewayTimeout,
    HttpStatusCode(520, "Web Server Returned an Unknown Error"),
    HttpStatusCode(522, "Connection Timed Out"),
    HttpStatusCode(523, "Origin Is Unreachable"),
    HttpStatusCode(525, "SSL Handshake Failed"),
)

/**
 * POST RPCs in this set are treated as reads; any other RPC name is never retried.
 */
private val readOnlyRpcNames = setOf(
    "can_access_sage",
    "check_app_update",
    "check_username_available",
    "get_android_ad_config",
    "get_anime_detail",
    "get_anime_meta_tags",
    "get_anime_tmdb_meta",
    "get_client_ad_slots",
    "get_comment_replies",
    "get_comments",
    "get_continue_watching",
    "get_danmaku_page",
    "get_exam_question_submission",
    "get_exam_status",
    "get_homepage_full",
    "get_leaderboard",
    "get_my_badges",
    "get_my_episode_feedback",
    "get_my_favorites",
    "get_my_order",
    "get_my_orders",
    "get_my_wechat_binding",
    "get_product_issue",
    "get_random_animes",
    "get_recently_updated_animes",
    "get_sage_animes",
    "has_gated_anime_search_match",
    "list_my_exam_question_submissions",
    "list_my_product_issues",
    "match_product_issues",
    "search_animes",
    "suggest_animes",
)

/**
 * Per-RPC floor over the default read timeout; with the 4000 ms default, match_product_issues gets
 * 6000 ms.
 */
private val rpcTimeoutsMillis = mapOf(
    "match_product_issues" to 6_000L,
)

fun HttpClientConfig<*>.installSupabaseReadResilience(
    origin: String,
    endpointTimeoutMillis: Long = 4_000L,
    retryDelayMillis: (Int) -> Long = ::supabaseReadRetryDelayMillis,
    retryTimeoutMillis: Long = 10_000L,
) {
    val originUrl = Url(origin)
    install(HttpRequestRetry) {
        retryIf(2) { request, response ->
            isReadRequest(request.method, request.url, originUrl) &&
                response.status in retryStatusCodes
        }
        // Exceptions are retried only for reads, only when isTimeoutFailure accepts the cause, and
        // only while retryCount is at most 1.
        retryOnExceptionIf(maxRetries = 2) { request, cause ->
            retryCount <= 1 &&
                isReadRequest(request.method, request.url.build(), originUrl) &&
                isTimeoutFailure(cause)
        }
        // Retry-After from the server is ignored; the delay comes only from retryDelayMillis.
        delayMillis(respectRetryAfterHeader = false) { retry ->
            retryDelayMillis(retry)
        }
        // Each retried attempt gets the retry timeout, 10000 ms by default.
        modifyRequest { retry ->
            retry.timeout {
                applyTimeoutSettings(retryTimeoutMillis)
            }
        }
    }
    // HttpTimeout is what applies the per-request timeout settings made here and in the plugin.
    install(HttpTimeout)
    install(SupabaseReadTimeoutPlugin) {
        this.endpointUrl = origin
        this.timeoutMillis = endpointTimeoutMillis
    }
}

internal fun ClientPluginBuilder<EndpointSettings>.configureSupabaseReadTimeout() {
    // A blank endpoint URL yields null, in which case the hook never changes any request.
    val originUrl = pluginConfig.endpointUrl.takeIf { it.isNotBlank() }?.let(::Url)
    val readTimeoutMillis = pluginConfig.timeoutMillis
    onRequest { request, _ ->
        val builtUrl = request.url.build()
        if (originUrl != null && isReadRequest(request.method, builtUrl, originUrl)) {
            // rpcTimeoutMillis returns 0 for unlisted RPCs, so the default wins. For
            // match_product_issues with the 4000 ms default, this gives 6000 ms request and socket
            // timeouts while connect stays at 4000 ms.
            val effectiveReadTimeoutMillis = maxOf(readTimeoutMillis, rpcTimeoutMillis(builtUrl))
            request.timeout {
                requestTimeoutMillis = effectiveReadTimeoutMillis
                connectTimeoutMillis = readTimeoutMillis
                socketTimeoutMillis = effectiveReadTimeoutMillis
            }
        }
    }
}

private fun io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration.applyTimeoutSettings(
    requestTimeoutMillis: Long,
) {
    this.requestTimeoutMillis = requestTimeoutMillis
    // Caps connect at 6000 ms and socket at 8000 ms: with 10000 ms these are 6000 and 8000, and
    // with 3000 ms all three are 3000.
    connectTimeoutMillis = minOf(requestTimeoutMillis, 6_000L)
    socketTimeoutMillis = minOf(requestTimeoutMillis, 8_000L)
}

private fun isReadRequest(method: HttpMethod, url: Url, originUrl: Url): Boolean {
    // Only requests to the exact scheme, host and port of the origin qualify.
    if (url.protocol != originUrl.protocol || url.host != originUrl.host || url.port != originUrl.port) {
        return false
    }
    val path = url.encodedPath
    return when (method) {
        HttpMethod.Get, HttpMethod.Head -> {
            path.startsWith("/rest/v1/") && !path.startsWith("/rest/v1/rpc/")
        }
        HttpMethod.Post -> {
            if (!path.startsWith("/rest/v1/rpc/")) return false
            // A path like /rest/v1/rpc/ gives a blank name, which becomes null and is not in the
            // set, so it is not a read.
            val rpcName = path.removePrefix("/rest/v1/rpc/").substringBefore('/').takeIf(String::isNotBlank)
            rpcName in readOnlyRpcNames
        }
        else -> false
    }
}

// Walks the cause chain: any timeout counts, otherwise an I/O failure that was not a cancellation.
private fun isTimeoutFailure(throwable: Throwable): Boolean {
    // An IOException whose chain also holds a CancellationException qualifies only through a
    // timeout match.
    val causes = generateSequence(throwable) { it.cause }.toList()
    return causes.any { cause ->
        cause is HttpRequestTimeoutException ||
            cause is ConnectTimeoutException ||
            cause is SocketTimeoutException ||
            cause is IOException && cause.message.orEmpty().contains("timeout", ignoreCase = true)
    } || causes.none { cause -> cause is CancellationException } &&
        causes.any { cause -> cause is IOException }
}

private fun rpcTimeoutMillis(url: Url): Long {
    val path = url.encodedPath
    if (!path.startsWith("/rest/v1/rpc/")) return 0L
    val rpcName = path.removePrefix("/rest/v1/rpc/").substringBefore('/')
    return rpcTimeoutsMillis[rpcName] ?: 0L
}

/**
 * The first retry waits 250–500 ms and later ones 750–1000 ms, since the upper bound 251 is
 * exclusive.
 */
private fun supabaseReadRetryDelayMillis(attempt: Int): Long =
    (if (attempt <= 1) 250L else 750L) + Random.nextLong(0L, 251L)
