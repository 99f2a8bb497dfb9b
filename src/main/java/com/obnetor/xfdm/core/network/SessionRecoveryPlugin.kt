/*
 * Rewrites the bearer token on requests to the configured Supabase origin's /rest/v1/,
 * /functions/v1/ and /storage/v1/ paths by passing it through the configured session refresher,
 * and leaves every other request alone. When such a request gets a 401 and is a GET or HEAD, the
 * refresher is called again with its second argument true and the request is resent once. Other
 * methods get their 401 back.
 */
package com.obnetor.xfdm.core.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url

val SessionRecoveryPlugin: ClientPlugin<TokenStore> = createClientPlugin("SessionRecovery", ::TokenStore) {
    // A blank URL makes the origin null, so no request is treated as a Supabase one.
    val supabaseOrigin = pluginConfig.supabaseUrl.takeIf { it.isNotBlank() }?.let(::Url)
    val publicApiKey = pluginConfig.apiKey
    val recoverToken = pluginConfig.sessionRefresher

    on(Send) { request ->
        val url = request.url.build()
        val currentBearer = request.headers[HttpHeaders.Authorization]
            ?.takeIf { it.startsWith("Bearer ") }
            ?.removePrefix("Bearer ")
        val supabaseRequest = supabaseOrigin?.let { origin ->
            url.host == origin.host &&
                    url.port == origin.port &&
                    url.protocol == origin.protocol &&
                    (url.encodedPath.startsWith("/rest/v1/") ||
                            url.encodedPath.startsWith("/functions/v1/") ||
                            url.encodedPath.startsWith("/storage/v1/"))
        } == true

        // A bearer equal to the public API key is sent as is, so only other tokens reach the
        // refresher.
        if (!supabaseRequest || currentBearer.isNullOrBlank() || currentBearer == publicApiKey) {
            return@on proceed(request)
        }

        // Pass the caller's bearer through the token provider before sending.
        val token = recoverToken(currentBearer, false)
        request.headers[HttpHeaders.Authorization] = "Bearer $token"
        val response = proceed(request)

        if (response.response.status != HttpStatusCode.Unauthorized ||
            request.method !in listOf(HttpMethod.Get, HttpMethod.Head)
        ) {
            return@on response
        }

        // On 401, retry GET/HEAD once with a token requested as expired.
        val recovered = recoverToken(token, true)
        request.headers[HttpHeaders.Authorization] = "Bearer $recovered"
        proceed(request)
    }
}
