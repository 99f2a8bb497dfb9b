/*
 * Sends an ad-free permit sync to a Supabase edge function and returns an AdFreePermitResponse.
 * The request factory builds headers and body from the sync request, the caller's client
 * identifier, the signed-in session's access token and the project key. The parser then interprets
 * status, body and Retry-After.
 */
package com.obnetor.xfdm.data.supabase.adfree

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject

internal class SupabaseAdFreePermitRemoteDataSource @Inject constructor(
    private val supabaseClient: SupabaseClient,
    private val requestFactory: AdFreePermitRequestFactory,
    private val parser: AdFreePermitResponseParser,
    private val httpClient: HttpClient,
) : AdFreeRemoteSource {
    override suspend fun sync(
        request: AdFreePermitSyncRequest,
        clientIdentifier: String?,
    ): AdFreePermitResponse {
        // With no session, the access token is null and the request is still sent.
        val currentSession = supabaseClient.auth.currentSessionOrNull()
        val preparedRequest = requestFactory.buildRequest(
            request = request,
            sessionToken = clientIdentifier,
            accessToken = currentSession?.accessToken,
            apiKey = supabaseClient.supabaseKey,
        )
        // runCatching also catches cancellation, so CancellationException is rethrown, as are
        // non-Exception throwables. IOException maps to RecoverableTransport and any other
        // exception to Unexpected.
        val response = runCatching {
            httpClient.post(supabaseClient.supabaseHttpUrl + "/functions/v1/android-ad-free") {
                preparedRequest.headers.forEach { (name, value) -> header(name, value) }
                setBody(preparedRequest.body)
            }
        }.getOrElse { error ->
            return AdFreePermitResponse.Failure(
                when (error) {
                    is CancellationException -> throw error
                    is IOException -> AdFreePermitRemoteFailure.RecoverableTransport
                    is Exception -> AdFreePermitRemoteFailure.Unexpected
                    else -> throw error
                },
            )
        }
        // The body is read for every status, because error replies carry the server's error code
        // and retry_after.
        return parser.parse(
            statusCode = response.status.value,
            rawJson = response.bodyAsText(),
            retryAfterHeader = response.headers[HttpHeaders.RetryAfter],
        )
    }
}
