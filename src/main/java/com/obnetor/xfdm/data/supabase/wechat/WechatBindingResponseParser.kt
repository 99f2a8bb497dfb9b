/*
 * Turns raw JSON from the binding service into domain values. Each method decodes with one shared
 * Json instance and wraps decode errors as an InvalidResponse WechatBindingRemoteException. It
 * then checks the decoded fields and, through invalidResponse, throws the same exception if any
 * check fails.
 */
package com.obnetor.xfdm.data.supabase.wechat

import binding.BindingCode
import binding.BoundAccount
import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import app.timestamps.IsoTimestampParser

class WechatBindingResponseParser @Inject constructor() {
    /**
     * Unknown keys are ignored, so extra fields in a response do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parseBinding(rawJson: String): BoundAccount? {
        // runCatching also catches CancellationException, so it is rethrown unchanged; every other
        // decode error becomes InvalidResponse.
        val bindings = runCatching {
            json.decodeFromString(ListSerializer(WechatBindingDto.serializer()), rawJson)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            throw WechatBindingRemoteException(WechatBindingFailureReason.InvalidResponse, error)
        }
        // An empty array means no binding exists, so it yields null rather than an error; more
        // than one row is malformed.
        if (bindings.isEmpty()) return null
        if (bindings.size != 1) invalidResponse()
        val binding = bindings.single()
        if (binding.sourceSystem != "xfnext") invalidResponse()
        val bindingId = runCatching { UUID.fromString(binding.bindingId) }.getOrNull()
            ?: invalidResponse()
        // Disabled types are trimmed, blanks are dropped and duplicates merge, e.g. [" a", "a",
        // ""] becomes {"a"}.
        return BoundAccount(
            bindingId = bindingId,
            enabled = binding.enabled,
            disabledTypes = binding.disabledTypes
                .map(String::trim)
                .filter(String::isNotEmpty)
                .toSet(),
        )
    }

    fun parseEnabled(rawJson: String): Boolean = runCatching {
        json.decodeFromString(Boolean.serializer(), rawJson)
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        throw WechatBindingRemoteException(WechatBindingFailureReason.InvalidResponse, error)
    }

    fun parseChallenge(rawJson: String): BindingCode {
        val challenge = runCatching {
            json.decodeFromString(WechatBindingChallengeDto.serializer(), rawJson)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            throw WechatBindingRemoteException(WechatBindingFailureReason.InvalidResponse, error)
        }
        // The code must be XF- followed by exactly six digits, e.g. XF-123456.
        if (!CodePattern.matches(challenge.code)) invalidResponse()
        // expiresIn must lie within 0..86,400 inclusive, so -1 or 86,401 is rejected.
        if (challenge.expiresIn !in 0..86_400) invalidResponse()
        val expiresAt = IsoTimestampParser.parseOrNull(challenge.expiresAt)
            ?: invalidResponse()
        return BindingCode(
            code = challenge.code,
            expiresAt = expiresAt,
            expiresInSeconds = challenge.expiresIn,
        )
    }

    /**
     * Returns Nothing, so it can stand on the right of ?: and end any failed check.
     */
    fun invalidResponse(): Nothing =
        throw WechatBindingRemoteException(WechatBindingFailureReason.InvalidResponse)

    private companion object {
        val CodePattern = Regex("""^XF-\d{6}$""")
    }
}
