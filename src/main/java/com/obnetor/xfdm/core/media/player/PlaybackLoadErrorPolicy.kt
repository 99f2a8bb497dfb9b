/*
 * Extends Media3's default load error policy in two ways. Once the first frame has rendered, it
 * raises the minimum retry count to at least eight. When an HTTP 401 or 403 response appears
 * anywhere in the exception's cause chain, it returns C.TIME_UNSET as the retry delay, which
 * Media3 treats as do-not-retry, so the error reaches the player.
 */
package com.obnetor.xfdm.core.media.player

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import kotlin.math.max

/**
 * Player 播放异常时的重试与错误升级策略。
 */
@OptIn(UnstableApi::class)
internal class PlaybackLoadErrorPolicy(
    private val firstFrameRendered: () -> Boolean,
) : DefaultLoadErrorHandlingPolicy() {
    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        val baseRetryCount = super.getMinimumLoadableRetryCount(dataType)
        return if (firstFrameRendered()) {
            // For example, a base of 3 becomes 8 after the first frame, and a base above 8 is kept
            // as it is.
            max(baseRetryCount, FIRST_FRAME_MIN_RETRY_COUNT)
        } else {
            baseRetryCount
        }
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        if (isAuthorizationError(loadErrorInfo.exception)) {
            return C.TIME_UNSET
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    companion object {
        private const val FIRST_FRAME_MIN_RETRY_COUNT = 8

        fun isAuthorizationError(error: Throwable): Boolean {
            // Walks error, error.cause and so on until a cause is null, matching any level of
            // wrapping.
            return generateSequence(error) { throwable -> throwable.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .any { invalidResponseCodeError ->
                    invalidResponseCodeError.responseCode == 401 ||
                        invalidResponseCodeError.responseCode == 403
                }
        }
    }
}
