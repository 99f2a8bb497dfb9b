/*
 * Holds an avatar transcode outcome: the encoded bytes, or a failure code with a message and an
 * optional cause.
 */
package com.obnetor.xfdm.domain.repository

sealed interface AvatarTranscodeResult {
    /**
     * A plain class, so two results holding equal bytes still compare unequal.
     */
    class Success(val bytes: ByteArray) : AvatarTranscodeResult

    data class Failure(
        val code: FailureCode,
        val message: String,
        val cause: Throwable? = null
    ) : AvatarTranscodeResult

    enum class FailureCode {
        UnsupportedSource,
        DecodeFailed,
        TooLarge
    }
}
