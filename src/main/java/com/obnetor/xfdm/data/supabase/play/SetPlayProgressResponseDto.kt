/*
 * Turns a decoded progress-save reply, whose fields fall back to defaults when absent, into a
 * success or failure result. Success needs ok plus both ids; every other reply becomes a failure
 * classified by its trimmed error text.
 */
package com.obnetor.xfdm.data.supabase.play

import com.obnetor.xfdm.domain.model.play.SetPlayProgressFailureCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.brasanex.SetPlayProgressResult

@Serializable
data class SetPlayProgressResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("anime_id") val animeId: Long? = null,
    @SerialName("episode_id") val episodeId: Long? = null,
    @SerialName("position_ms") val positionMs: Long = 0,
    @SerialName("auto_completed") val autoCompleted: Boolean = false,
    @SerialName("retry_after") val retryAfter: Int? = null,
) {
    fun toResult(): SetPlayProgressResult {
        // With ok true but either id null, control falls through to the failure path.
        if (ok && animeId != null && episodeId != null) {
            return SetPlayProgressResult.Success(
                animeId = animeId,
                episodeId = episodeId,
                positionMs = positionMs,
                autoCompleted = autoCompleted,
            )
        }
        // Trimming lets " busy " match Busy; a null error becomes empty and maps to Unknown.
        val errorCode = error?.trim().orEmpty()
        val failureCode = when (errorCode) {
            "not_signed_in" -> SetPlayProgressFailureCode.NotSignedIn
            "not_found" -> SetPlayProgressFailureCode.NotFound
            "invalid", "invalid_source" -> SetPlayProgressFailureCode.Invalid
            "busy", "rate_limited" -> SetPlayProgressFailureCode.Busy
            else -> SetPlayProgressFailureCode.Unknown
        }
        // remoteCode keeps the trimmed text, or null when empty, so unmapped values stay visible.
        return SetPlayProgressResult.Failure(
            code = failureCode,
            remoteCode = errorCode.ifEmpty { null },
            retryAfterSeconds = retryAfter,
        )
    }
}
