/*
 * Turns client-trust inputs into JSON strings for a challenge request and an exchange request,
 * copying fields into ChallengeRequestDto or ExchangeRequestDto and serializing them with one
 * shared Json instance.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

import kotlinx.serialization.json.Json

object ClientTrustJsonEncoder {
    /**
     * encodeDefaults makes properties still at their default values appear in the output instead
     * of being dropped.
     */
    private val json = Json {
        encodeDefaults = true
    }

    fun encodeChallengeRequest(metadata: ClientTrustRequestMetadata): String {
        return json.encodeToString(
            ChallengeRequestDto.serializer(),
            ChallengeRequestDto(
                installationId = metadata.installationId,
                keyId = metadata.keyId,
                versionCode = metadata.versionCode,
                channel = metadata.channel,
                sdkInt = metadata.sdkInt,
            )
        )
    }

    /**
     * Adds the challenge, the proof and the epoch-second timestamp to the same five metadata
     * fields used by the challenge request.
     */
    fun encodeExchangeRequest(request: ClientTrustExchangeRequest): String {
        return json.encodeToString(
            ExchangeRequestDto.serializer(),
            ExchangeRequestDto(
                installationId = request.metadata.installationId,
                keyId = request.metadata.keyId,
                versionCode = request.metadata.versionCode,
                channel = request.metadata.channel,
                sdkInt = request.metadata.sdkInt,
                challenge = request.challenge,
                proof = request.proof,
                timestamp = request.timestampEpochSeconds,
            )
        )
    }
}
