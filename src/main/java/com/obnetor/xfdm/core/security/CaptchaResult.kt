package com.obnetor.xfdm.core.security

/** GeeTest 验证结果。 */
sealed interface CaptchaResult {
    /** 验证成功，包含验证 token。 */
    data class CaptchaSucceeded(val token: GeetestToken) : CaptchaResult

    /** 用户取消。 */
    data object CaptchaCancelled : CaptchaResult

    /** 验证失败。 */
    data class CaptchaFailed(val code: String, val detail: String?) : CaptchaResult
}
