/*
 * Immutable form state for the sign-in and sign-up screen, replaced by copies as the user edits;
 * canSubmit derives from the fields whether the current mode's form may be sent.
 */
package com.obnetor.xfdm.feature.profile

data class LoginUiState(
    val mode: LoginMode = LoginMode.SignIn,
    val identifier: String = "",
    val username: String = "",
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val isPasswordVisible: Boolean = false,
    val isConfirmPasswordVisible: Boolean = false,
    val hasAcceptedTerms: Boolean = false,
    val usernameCheckState: UsernameCheckState = UsernameCheckState.Idle,
    val usernameMessage: String? = null,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
) {
    val canSubmit: Boolean get() = when (mode) {
        LoginMode.SignIn -> identifier.isNotBlank() && password.isNotBlank() && !isSubmitting
        // Sign-up blocks resubmission once successMessage is set; the username is trimmed before
        // matching, but the password is not, so "abcdefgh" with confirmation "abcdefgh " fails the
        // match.
        LoginMode.SignUp -> !isSubmitting &&
            successMessage == null &&
            username.trim().matches(USERNAME_PATTERN) &&
            usernameCheckState == UsernameCheckState.Available &&
            email.trim().contains("@") &&
            password.length >= 8 &&
            confirmPassword == password &&
            hasAcceptedTerms
    }

    companion object {
        /**
         * Anchored: 3 to 20 letters, digits or underscores, so "ab" or "a-b" fail.
         */
        val USERNAME_PATTERN = Regex("^[A-Za-z0-9_]{3,20}$")
    }
}
