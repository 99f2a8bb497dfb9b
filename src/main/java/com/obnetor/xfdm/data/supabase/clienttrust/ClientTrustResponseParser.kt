/*
 * Turns the status code, body and Retry-After header of the client trust challenge and exchange
 * calls into ClientTrustResult values. Non-2xx responses go to parseErrorResponse, which picks a
 * failure reason from the status code and the body's error field. A 2xx body must have ok true,
 * the expected action, a valid payload and a positive expires_at. Any breach of these, or
 * malformed JSON, becomes ServiceUnavailableReason.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.timestamps.IsoTimestampParser

class ClientTrustResponseParser @Inject constructor() {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun parseChallenge(
        statusCode: Int,
        rawJson: String,
        retryAfter: String?,
    ): ClientTrustResult<ClientTrustChallenge> {
        if (statusCode !in 200..299) {
            return parseErrorResponse(statusCode, rawJson, retryAfter)
        }
        return runCatching {
            val root = json.parseToJsonElement(rawJson).jsonObject
            // ok may be a JSON boolean or the string "true", since only its text is compared; a
            // missing key gives null and fails the check.
            check(root["ok"]?.jsonPrimitive?.content == "true")
            check(root["action"]?.jsonPrimitive?.content == "challenge")
            val challenge = requireNotNull(root["challenge"]?.jsonPrimitive?.contentOrNull)
            // Exactly 43 letters, digits, underscores or hyphens; a 42-character or padded value
            // fails.
            check(CHALLENGE_PATTERN.matches(challenge))
            ClientTrustResult.Success(
                ClientTrustChallenge(
                    value = challenge,
                    expiresAtEpochSeconds = parseExpiresAt(root["expires_at"]?.jsonPrimitive?.contentOrNull),
                    requestId = root["request_id"]?.jsonPrimitive?.contentOrNull,
                )
            )
        }.getOrElse {
            // Every exception thrown above lands here, from the JSON parse, check, requireNotNull
            // or parseExpiresAt, so callers cannot tell a malformed body from an outage.
            ClientTrustResult.Failure(ClientTrustFailureReason.ServiceUnavailableReason)
        }
    }

    fun parseExchange(
        statusCode: Int,
        rawJson: String,
        retryAfter: String?,
    ): ClientTrustResult<ClientTrustRemoteSession> {
        if (statusCode !in 200..299) {
            return parseErrorResponse(statusCode, rawJson, retryAfter)
        }
        return runCatching {
            val root = json.parseToJsonElement(rawJson).jsonObject
            check(root["ok"]?.jsonPrimitive?.content == "true")
            check(root["action"]?.jsonPrimitive?.content == "exchange")
            val token = requireNotNull(root["session_token"]?.jsonPrimitive?.contentOrNull)
            // The token must be non-blank and at most 4096 characters.
            check(token.isNotBlank() && token.length <= 4096)
            ClientTrustResult.Success(
                ClientTrustRemoteSession(
                    token = token,
                    expiresAtEpochSeconds = parseExpiresAt(root["expires_at"]?.jsonPrimitive?.contentOrNull),
                    requestId = root["request_id"]?.jsonPrimitive?.contentOrNull,
                )
            )
        }.getOrElse {
            ClientTrustResult.Failure(ClientTrustFailureReason.ServiceUnavailableReason)
        }
    }

    /**
     * A missing or unparseable expires_at throws, which fails the whole success response rather
     * than leaving the expiry unset.
     */
    private fun parseExpiresAt(value: String?): Long {
        requireNotNull(value)
        val expiresAt = IsoTimestampParser.parseOrThrow(value).epochSecond
        check(expiresAt > 0)
        return expiresAt
    }

    private fun parseErrorResponse(
        statusCode: Int,
        rawJson: String,
        retryAfter: String?,
    ): ClientTrustResult.Failure {
        // A body that is not a JSON object gives a null root, so the reason then rests on the
        // status code alone.
        val root = runCatching { json.parseToJsonElement(rawJson).jsonObject }.getOrNull()
        val errorCode = root?.get("error")?.jsonPrimitive?.contentOrNull
        // The header wins over the body's retry_after; a non-integer header such as an HTTP-date
        // gives null and falls back to the body.
        val retryAfterSeconds = retryAfter?.toIntOrNull()
            ?: root?.get("retry_after")?.jsonPrimitive?.intOrNull
        val minimumVersionCode = root?.get("minimum_version_code")?.jsonPrimitive?.intOrNull
        // Branch order matters: a 401 whose error is "rate_limited" is still Unauthorized, a 400
        // with "update_required" becomes UpdateRequired before the 4xx fallback, and a 500 reaches
        // else.
        val reason = when {
            statusCode == HTTP_UNAUTHORIZED -> ClientTrustFailureReason.UnauthorizedReason
            statusCode == HTTP_FORBIDDEN || errorCode == "integrity_check_failed" ->
                ClientTrustFailureReason.IntegrityRequiredReason
            statusCode == HTTP_UPDATE_REQUIRED || errorCode == "update_required" ->
                ClientTrustFailureReason.UpdateRequiredReason(minimumVersionCode)
            statusCode == HTTP_TOO_MANY_REQUESTS || errorCode == "rate_limited" ->
                ClientTrustFailureReason.RateLimitedReason(retryAfterSeconds?.coerceAtLeast(0))
            statusCode == HTTP_SERVICE_UNAVAILABLE || errorCode == "trust_service_unavailable" ->
                ClientTrustFailureReason.ServiceUnavailableReason
            statusCode in 400..499 -> ClientTrustFailureReason.InvalidRequestReason
            else -> ClientTrustFailureReason.ServiceUnavailableReason
        }
        return ClientTrustResult.Failure(reason)
    }

    private companion object {
        val CHALLENGE_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")

        const val HTTP_UNAUTHORIZED = 401

        const val HTTP_FORBIDDEN = 403

        const val HTTP_UPDATE_REQUIRED = 426

        const val HTTP_TOO_MANY_REQUESTS = 429

        const val HTTP_SERVICE_UNAVAILABLE = 503
    }
}
