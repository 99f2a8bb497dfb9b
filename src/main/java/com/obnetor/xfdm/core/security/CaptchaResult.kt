package com.obnetor.xfdm.core.security

/** GeeTest 验证结果。 */
sealed interface CaptchaResult {
    /** 验证成功，包含验证 token。 */
    data class Success(val token: GeetestToken) : CaptchaResult

    /** 用户取消。 */
    data object Cancelled : CaptchaResult

    /** 验证失败。 */
    data class Failure(val code: String, val message: String?) : CaptchaResult
}
