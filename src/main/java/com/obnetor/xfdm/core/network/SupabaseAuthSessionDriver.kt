/*
 * Implements the session operations for Supabase auth. Tokens are refreshed by a direct POST to
 * the auth token endpoint. Waiting for initialization, importing a session, clearing it and
 * reading its status are handed to the client's auth module. A failed refresh raises
 * RefreshHttpException with the server's error code, the HTTP status and a Retry-After delay. A
 * success body that cannot be decoded raises an IOException.
 */
package com.obnetor.xfdm.core.network

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.SessionSource
import io.github.jan.supabase.gotrue.user.UserSession
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException

class SupabaseAuthSessionDriver(
    private val client: SupabaseClient,
    private val httpClient: HttpClient,
) : SessionManager {
    /**
     * ignoreUnknownKeys lets session and error bodies carry extra fields without failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun requestNewTokens(refreshToken: String): UserSession {
        // The refresh token travels in a JSON body, and the project key goes in the apikey header
        // rather than as a bearer.
        val url = "${client.supabaseHttpUrl}/auth/v1/token?grant_type=refresh_token"
        val response = HttpStatement(
            builder = HttpRequestBuilder().apply {
                url(url)
                contentType(ContentType.Application.Json)
                header("apikey", client.supabaseKey)
                setBody(
                    buildJsonObject {
                        put("refresh_token", refreshToken)
                    }.toString()
                )
                method = HttpMethod.Post
            },
            client = httpClient,
        ).execute()

        val bodyText = response.bodyAsText()
        if (response.status.value !in 200..299) {
            // The code comes from error_code, else error; a non-JSON body, a non-object, or a
            // missing, nested or null field all fall back to unknown.
            val errorCode = runCatching {
                json.parseToJsonElement(bodyText).jsonObject
                    .let { it["error_code"] ?: it["error"] }
                    ?.jsonPrimitive
                    ?.contentOrNull
            }.getOrNull()
                ?: "unknown"
            // Retry-After is read only as whole seconds, clamped to 0..300 and turned into
            // milliseconds, so 500 becomes 300000, while a missing or date-form header gives 0.
            throw RefreshHttpException(
                code = errorCode,
                status = response.status.value,
                retryAfterMillis = response.headers["Retry-After"]
                    ?.toLongOrNull()
                    ?.coerceIn(0, 300)
                    ?.times(1_000)
                    ?: 0L,
            )
        }

        return try {
            json.decodeFromString<UserSession>(bodyText)
        } catch (e: SerializationException) {
            throw IOException("Invalid session refresh response")
        }
    }

    override suspend fun awaitInitialization() {
        client.auth.awaitInitialization()
    }

    override suspend fun replaceSession(session: UserSession, previous: UserSession) {
        client.auth.importSession(
            session,
            false,
            SessionSource.Refresh(previous),
        )
    }

    override suspend fun clear() {
        client.auth.clearSession()
    }

    override fun getStatus() = client.auth.sessionStatus
}
