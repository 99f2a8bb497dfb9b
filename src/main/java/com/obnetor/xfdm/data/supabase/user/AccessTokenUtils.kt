/*
 * Gets the user's UUID from a session. It prefers the session's user id and otherwise decodes the
 * access token's payload. Any malformed input gives null instead of an exception.
 */
package com.obnetor.xfdm.data.supabase.user

import io.github.jan.supabase.gotrue.user.UserSession
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import java.util.UUID

/**
 * Reads the `sub` claim from the payload of a Supabase access token.
 * The token signature is not verified.
 */
internal fun subjectFromAccessToken(accessToken: String): String? =
    runCatching {
        // A JWT is header.payload.signature, so index 1 is the payload. A token with no dot
        // returns null straight from the function.
        val payload = accessToken.split('.').getOrNull(1) ?: return null
        val bytes = Base64.getUrlDecoder().decode(payload)
        val json = Json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
        // A sub that is an object or array makes jsonPrimitive throw, and runCatching turns that
        // into null.
        json["sub"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }.getOrNull()

internal fun UserSession.currentUserUuid(): UUID? {
    val sub = user?.id ?: subjectFromAccessToken(accessToken)
    // A sub that is not a valid UUID string gives null rather than throwing.
    return sub?.let { s -> runCatching { UUID.fromString(s) }.getOrNull() }
}
