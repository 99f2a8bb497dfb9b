/*
 * Holds the forgot-password form as plain values and derives validity flags from them, which
 * isStepValid combines according to the current stage. Every flag is recomputed from the fields on
 * each read, so no derived value is stored.
 */
package com.obnetor.xfdm.feature.profile

/**
 * 忘记密码表单的实时状态，不依赖 Android API。
 */
data class ForgotPasswordUiState(
    val stage: ForgotPasswordStage = ForgotPasswordStage.EnterEmail,
    val email: String = "",
    val code: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val isPasswordVisible: Boolean = false,
    val isConfirmPasswordVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val sentToMaskedEmail: String? = null
) {
    /**
     * The email is trimmed only for this check, so leading or trailing spaces still pass while the
     * stored email keeps them.
     */
    val isEmailValid: Boolean
        get() = EMAIL_REGEX.matches(email.trim())

    /**
     * Only the length is checked, so any six characters count as complete, digits or not.
     */
    val isCodeComplete: Boolean
        get() = code.length == 6

    val isPasswordLongEnough: Boolean
        get() = password.length >= 8

    /**
     * Two empty strings also match, but in EnterCode the eight-character minimum still blocks
     * submission.
     */
    val passwordsMatch: Boolean
        get() = password == confirmPassword

    /**
     * 当前步骤的输入是否可以提交（提交中时一律不可）。
     *
     * - EnterEmail 阶段：要求邮箱合法。
     * - EnterCode 阶段：要求 6 位验证码 + 密码至少 8 位 + 二次输入一致。
     * - Done 阶段：不可提交。
     */
    val isStepValid: Boolean
        get() = when (stage) {
            ForgotPasswordStage.EnterEmail -> isEmailValid && !isSubmitting
            ForgotPasswordStage.EnterCode -> isCodeComplete && isPasswordLongEnough && passwordsMatch && !isSubmitting
            ForgotPasswordStage.Done -> false
        }

    private companion object {
        val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    }
}
