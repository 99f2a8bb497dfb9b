/*
 * Implements ClientTrustRepository over HTTP by posting JSON to the client-trust function under
 * the Supabase HTTP URL. requestChallenge and exchange each encode their input, send it through
 * the shared post helper, and pass the status code, body and Retry-After header to the parser.
 * post reads the current auth session once, after auth initialization, and uses it both for the
 * Authorization header and for the user id it returns. As a result, a successful exchange carries
 * the id of the user whose token was sent. Exceptions from the HTTP call reach the caller
 * unchanged.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

import android.os.SystemClock
import com.obnetor.xfdm.core.network.AuthSessionRefresher
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseClientTrustRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val sessionRefresher: AuthSessionRefresher,
    private val parser: ClientTrustResponseParser,
    private val httpClient: HttpClient,
) : ClientTrustRepository {

    override suspend fun refreshAuthentication() {
        client.auth.awaitInitialization()
        // With no session there is nothing to refresh, so the refresher is only called while a
        // session exists.
        if (client.auth.currentSessionOrNull() == null) return
        sessionRefresher.refresh()
    }

    override suspend fun requestChallenge(
        metadata: ClientTrustRequestMetadata,
    ): ClientTrustResult<ClientTrustChallenge> {
        val body = ClientTrustJsonEncoder.encodeChallengeRequest(metadata)
        val response = post(action = "challenge", body = body)
        return parser.parseChallenge(response.statusCode, response.body, response.retryAfter)
    }

    override suspend fun exchange(
        request: ClientTrustExchangeRequest,
    ): ClientTrustResult<ClientTrustRemoteSession> {
        val body = ClientTrustJsonEncoder.encodeExchangeRequest(request)
        val response = post(action = "exchange", body = body)
        // On success the parsed session's userId is replaced with the id from the session used to
        // authorize the request, or null if there was none. Failures pass through untouched.
        return when (val result = parser.parseExchange(response.statusCode, response.body, response.retryAfter)) {
            is ClientTrustResult.Success -> ClientTrustResult.Success(
                result.value.copy(userId = response.userId),
            )

            is ClientTrustResult.Failure -> result
        }
    }

    override suspend fun currentAuthUserId(): String? {
        client.auth.awaitInitialization()
        return client.auth.currentSessionOrNull()?.user?.id
    }

    private suspend fun post(
        action: String,
        body: String,
    ): RawResponse {
        // Waiting here lets currentSessionOrNull see the loaded session instead of reading before
        // auth has finished starting.
        client.auth.awaitInitialization()
        // The session is read only once, so the bearer token and the returned userId come from the
        // same session even if auth state changes mid-request.
        val session = client.auth.currentSessionOrNull()
        // elapsedRealtime is monotonic, so the durations below ignore wall-clock changes.
        val startedAt = SystemClock.elapsedRealtime()
        log("request_start action=$action body_bytes=${body.encodeToByteArray().size}")
        try {
            val response = httpClient.post(
                "${client.supabaseHttpUrl}/functions/v1/client-trust",
            ) {
                // All three limits share one value, so connecting, a stalled socket or the whole
                // request each give up after 10 000 ms.
                timeout {
                    requestTimeoutMillis = HTTP_TIMEOUT_MS
                    connectTimeoutMillis = HTTP_TIMEOUT_MS
                    socketTimeoutMillis = HTTP_TIMEOUT_MS
                }
                header("apikey", client.supabaseKey)
                // Authorization is set only when the formatter returns a value; otherwise only the
                // apikey header goes out.
                BearerTokenFormatter.instance.toBearerHeader(session?.accessToken)?.let { authorization ->
                    header(HttpHeaders.Authorization, authorization)
                }
                setBody(TextContent(body, ContentType.Application.Json))
            }
            // Taken before the body is read, so this covers the time to the headers only.
            val responseElapsedMs = SystemClock.elapsedRealtime() - startedAt
            val statusCode = response.status.value
            log("response_headers action=$action status=$statusCode elapsed_ms=$responseElapsedMs")
            val responseBody = response.bodyAsText()
            log("response_body action=$action status=$statusCode elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}")
            return RawResponse(
                statusCode = statusCode,
                body = responseBody,
                retryAfter = response.headers[HttpHeaders.RetryAfter],
                userId = session?.user?.id,
            )
        } catch (error: Throwable) {
            val elapsedMs = SystemClock.elapsedRealtime() - startedAt
            log(
                "request_failed action=$action elapsed_ms=$elapsedMs type=${error::class.java.name} cause=${error.cause?.let { it::class.java.name } ?: "none"}",
                isError = true,
            )
            // Rethrowing the same Throwable, cancellation included, keeps coroutine cancellation
            // and error types intact for callers.
            throw error
        }
    }

    // No-op: diagnostic messages are not emitted.
    private fun log(
        message: String,
        isError: Boolean = false,
    ) {
    }

    private data class RawResponse(
        val statusCode: Int,
        val body: String,
        val retryAfter: String?,
        val userId: String?,
    )

    private companion object {
        const val HTTP_TIMEOUT_MS = 10_000L
    }
}
