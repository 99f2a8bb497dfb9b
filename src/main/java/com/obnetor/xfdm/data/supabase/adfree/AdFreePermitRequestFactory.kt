/*
 * Turns a permit sync request and its credentials into a JSON body and a header map for a Supabase
 * call. buildRequest validates the inputs, builds the headers, encodes an AdFreePermitRequestDto
 * with the shared Json instance, and converts the trigger through triggerName.
 */
package com.obnetor.xfdm.data.supabase.adfree

import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger
import io.ktor.http.HttpHeaders
import javax.inject.Inject
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class AdFreePermitRequestFactory @Inject constructor() {
    /**
     * With encodeDefaults false, a null knownAccountVersion matches its default and is left out of
     * the body.
     */
    val json = Json {
        ignoreUnknownKeys = false
        encodeDefaults = false
    }

    fun buildRequest(
        request: AdFreePermitSyncRequest,
        sessionToken: String?,
        accessToken: String?,
        apiKey: String,
    ): AdFreePermitHttpRequest {
        // Each check throws IllegalArgumentException before any header or body is built, so no
        // partial request results.
        require(request.installationBinding.isNotBlank()) { "Installation binding must not be blank" }
        require(request.supportedKids.isNotEmpty()) { "At least one supported kid is required" }
        require(apiKey.isNotBlank()) { "Supabase API key must not be blank" }

        val headers = buildMap {
            put(HttpHeaders.ContentType, "application/json")
            put("apikey", apiKey)
            // Only a null session token skips this header. A blank one is still sent.
            sessionToken?.let { put("X-Xfdm-Client-Session", it) }
            // Unlike the session token, a blank access token is dropped, so no empty Bearer header
            // is sent.
            accessToken?.takeIf { it.isNotBlank() }?.let {
                put(HttpHeaders.Authorization, "Bearer $it")
            }
        }

        val body = json.encodeToString(
            AdFreePermitRequestDto(
                action = "sync",
                installationBinding = request.installationBinding,
                supportedKids = request.supportedKids,
                knownAccountVersion = request.knownAccountVersion,
                trigger = triggerName(request.trigger),
            )
        )
        return AdFreePermitHttpRequest(body = body, headers = headers)
    }

    /**
     * Maps each trigger to its lowercase wire name, e.g. NetworkRecovery becomes network_recovery;
     * with no else branch, a new enum value breaks compilation here.
     */
    fun triggerName(trigger: AdFreeSyncTrigger): String {
        return when (trigger) {
            AdFreeSyncTrigger.Startup -> "startup"
            AdFreeSyncTrigger.Foreground -> "foreground"
            AdFreeSyncTrigger.Payment -> "payment"
            AdFreeSyncTrigger.Manual -> "manual"
            AdFreeSyncTrigger.NetworkRecovery -> "network_recovery"
        }
    }
}
