/*
 * Builds the JSON body and header map for two requests: a playback action on one episode, and a
 * batched renewal of offline download leases. Both public builders first check their inputs with
 * require, which throws IllegalArgumentException on failure. They then share buildHeaders and
 * return the encoded JSON string with those headers as an AndroidPlaybackHttpRequest. The class
 * keeps no mutable state, so the builders can be called in any order.
 */
package com.obnetor.xfdm.data.supabase.play

import app.clienttrust.SessionToken
import io.ktor.http.HttpHeaders
import javax.inject.Inject
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AndroidPlaybackRequestFactory @Inject constructor() {
    private val json = Json

    /**
     * Content type, API key and region are always set. The session header is added for any
     * non-null token, even a blank one. Authorization is added only for a non-blank access token,
     * so an empty access token sends no bearer header.
     */
    private fun buildHeaders(
        sessionToken: String?,
        accessToken: String?,
        supabaseApiKey: String,
    ): Map<String, String> = buildMap {
        put(HttpHeaders.ContentType, "application/json")
        put(OAUTH_API_KEY_HEADER, supabaseApiKey)
        put(OAUTH_REGION_HEADER, OAUTH_REGION)
        if (sessionToken != null) {
            put(OAUTH_SESSION_HEADER, SessionToken.of(sessionToken).token)
        }
        if (!accessToken.isNullOrBlank()) {
            put(HttpHeaders.Authorization, "Bearer $accessToken")
        }
    }

    fun buildPlaybackRequest(
        action: AndroidPlaybackAction,
        episodeId: Long,
        sessionToken: String?,
        accessToken: String?,
        supabaseApiKey: String,
    ): AndroidPlaybackHttpRequest {
        // An id of zero or below throws before any header or body is built.
        require(episodeId > 0) { "Episode id must be positive" }
        require(supabaseApiKey.isNotBlank()) { "Supabase API key must not be blank" }

        val headers = buildHeaders(
            sessionToken = sessionToken,
            accessToken = accessToken,
            supabaseApiKey = supabaseApiKey,
        )
        // The action goes into the body as its requestValue string.
        val jsonBody = json.encodeToString(
            AndroidPlaybackRequestDto(
                action = action.requestValue,
                episodeId = episodeId,
            ),
        )
        return AndroidPlaybackHttpRequest(body = jsonBody, headers = headers)
    }

    fun buildLeaseRenewalRequest(
        leases: List<OfflineLease>,
        sessionToken: String?,
        accessToken: String?,
        supabaseApiKey: String,
    ): AndroidPlaybackHttpRequest {
        // A batch must hold 1 to 50 leases; for example, 51 leases throw, so callers must split
        // larger sets.
        require(leases.isNotEmpty() && leases.size <= 50) {
            "Offline lease renewal batch must contain 1..50 items"
        }
        require(supabaseApiKey.isNotBlank()) { "Supabase API key must not be blank" }

        val headers = buildHeaders(
            sessionToken = sessionToken,
            accessToken = accessToken,
            supabaseApiKey = supabaseApiKey,
        )
        val jsonBody = json.encodeToString(
            AndroidOfflineLeaseRenewalRequestDto(
                action = "renew_download_leases",
                leases = leases.map {
                    AndroidOfflineLeaseRenewalRequestItemDto(
                        downloadId = it.downloadId,
                        leaseId = it.leaseId,
                        installationBinding = it.installationBinding,
                    )
                },
            ),
        )
        return AndroidPlaybackHttpRequest(body = jsonBody, headers = headers)
    }

    companion object {
        private const val OAUTH_API_KEY_HEADER = "apikey"
        private const val OAUTH_REGION_HEADER = "x-region"
        private const val OAUTH_REGION = "ap-southeast-1"
        private const val OAUTH_SESSION_HEADER = "X-Xfdm-Client-Session"
    }
}
