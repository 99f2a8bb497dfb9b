/*
 * The outcome of sending a danmaku: either the created item on success, or a failure code with an
 * optional retry delay, expiry and reason.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.SendDanmakuFailureCode

sealed interface SendDanmakuResult {
    data class SendDanmakuSuccess(
        val danmaku: DanmakuItem,
    ) : SendDanmakuResult {
        override fun toString(): String = "Success(danmaku=$danmaku)"
    }

    data class SendDanmakuFailure(
        val code: SendDanmakuFailureCode,
        val retryAfterSeconds: Int?,
        val expiresAt: String?,
        val reason: String?,
    ) : SendDanmakuResult {
        /**
         * All four failure details appear in the text, and null ones print as null.
         */
        override fun toString(): String =
            "Failure(code=$code, retryAfterSeconds=$retryAfterSeconds, expiresAt=$expiresAt, reason=$reason)"
    }
}
