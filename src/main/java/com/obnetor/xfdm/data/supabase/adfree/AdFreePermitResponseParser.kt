/*
 * Turns an HTTP status, a raw body and a Retry-After header into either an issued permit or a
 * typed failure. The body is decoded leniently. Any status outside 2xx, or a reply without ok set
 * to true, becomes a failure. Its reason comes from the server's error code and falls back to the
 * HTTP status when no code is given.
 */
package com.obnetor.xfdm.data.supabase.adfree

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import javax.inject.Inject

internal class AdFreePermitResponseParser @Inject constructor() {
    private companion object {
        val successRange = 200..299

        fun configureJson(builder: JsonBuilder) {
            // Extra server fields would otherwise make decoding throw, which parse turns into a
            // null reply.
            builder.ignoreUnknownKeys = true
        }
    }

    private val json = Json { configureJson(this) }

    fun parse(
        statusCode: Int,
        rawJson: String,
        retryAfterHeader: String?,
    ): AdFreePermitResponse {
        // A malformed or non-JSON body, such as a proxy error page, yields null instead of
        // throwing, so the status code still decides the failure.
        val parsed = runCatching {
            json.decodeFromString(AdFreePermitResponseDto.serializer(), rawJson)
        }.getOrNull()
        // The header takes precedence over the body field. A non-numeric header makes toIntOrNull
        // return null, so the body value is used instead. Negative values clamp to 0, so "-5"
        // becomes 0.
        val retryAfterSeconds = (retryAfterHeader?.toIntOrNull() ?: parsed?.retryAfter)?.coerceAtLeast(0)
        // For example, 200 with ok false and error "rate_limited" gives RateLimited, and 503 with
        // an unparseable body gives ServiceUnavailable through mapHttpStatus.
        if (statusCode !in successRange || parsed?.ok != true) {
            return AdFreePermitResponse.Failure(
                reason = mapRemoteFailure(parsed?.error, statusCode),
                retryAfterSeconds = retryAfterSeconds,
            )
        }

        // A success reply with a missing or blank permit becomes ServiceUnavailable, without a
        // retry hint.
        val permit = parsed.permit?.takeIf(String::isNotBlank)
            ?: return AdFreePermitResponse.Failure(AdFreePermitRemoteFailure.ServiceUnavailable)
        return AdFreePermitResponse.Issued(permit)
    }

    private fun mapRemoteFailure(
        remoteError: String?,
        statusCode: Int,
    ): AdFreePermitRemoteFailure {
        // Unrecognised error codes map to ServiceUnavailable, not Unexpected.
        return when (remoteError) {
            // No error code from the server: fall back to the HTTP status.
            null, "" -> mapHttpStatus(statusCode)
            "bad_request", "invalid_request" -> AdFreePermitRemoteFailure.BadRequest
            "unauthorized" -> AdFreePermitRemoteFailure.Unauthorized
            "forbidden" -> AdFreePermitRemoteFailure.Forbidden
            "client_session_required" -> AdFreePermitRemoteFailure.ClientSessionRequired
            "client_session_expired" -> AdFreePermitRemoteFailure.ClientSessionExpired
            "rate_limited" -> AdFreePermitRemoteFailure.RateLimited
            "update_required" -> AdFreePermitRemoteFailure.UpdateRequired
            "unsupported_kid" -> AdFreePermitRemoteFailure.UnsupportedKid
            "integrity_required" -> AdFreePermitRemoteFailure.IntegrityRequired
            "account_not_found" -> AdFreePermitRemoteFailure.AccountNotFound
            "trust_service_unavailable" -> AdFreePermitRemoteFailure.ServiceUnavailable
            else -> AdFreePermitRemoteFailure.ServiceUnavailable
        }
    }

    private fun mapHttpStatus(statusCode: Int): AdFreePermitRemoteFailure {
        return when (statusCode) {
            400 -> AdFreePermitRemoteFailure.BadRequest
            401 -> AdFreePermitRemoteFailure.Unauthorized
            403 -> AdFreePermitRemoteFailure.Forbidden
            409 -> AdFreePermitRemoteFailure.UnsupportedKid
            426 -> AdFreePermitRemoteFailure.UpdateRequired
            429 -> AdFreePermitRemoteFailure.RateLimited
            else -> if (statusCode >= 500) {
                AdFreePermitRemoteFailure.ServiceUnavailable
            } else {
                AdFreePermitRemoteFailure.Unexpected
            }
        }
    }
}
