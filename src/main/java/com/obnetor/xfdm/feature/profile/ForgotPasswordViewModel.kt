/*
 * Runs a two-step password reset, with all screen data held in one StateFlow of
 * ForgotPasswordUiState. The input handlers copy each edit into the state and clear any error
 * shown. sendCode checks a captcha on the given Activity, then passes the token and the trimmed
 * email to requestPasswordReset, and moves to the EnterCode stage when that succeeds. confirm then
 * sends the email, code and new password to confirmPasswordReset and moves to Done when that
 * succeeds. Each action returns early outside its own stage, so sendCode must succeed before
 * confirm does anything.
 */
package com.obnetor.xfdm.feature.profile

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.profile.ProfileExamCaptchaToken
import com.obnetor.xfdm.core.security.ActivityGuard
import com.obnetor.xfdm.core.security.CaptchaResult
import com.obnetor.xfdm.domain.repository.MaskedEmailResult
import com.obnetor.xfdm.domain.repository.Outcome
import com.obnetor.xfdm.domain.usecase.user.SignUpUseCase
import com.obnetor.xfdm.domain.usecase.user.UploadAvatarUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ForgotPasswordViewModel @Inject constructor(
    private val requestPasswordReset: UploadAvatarUseCase,
    private val confirmPasswordReset: SignUpUseCase,
    private val geetestCaptchaClient: ActivityGuard
) : ViewModel() {
    /**
     * This is the only writable copy of the state; the UI reads it only through the read-only
     * uiState view below.
     */
    private val mutableState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = mutableState.asStateFlow()

    /**
     * It starts as null, so the first setSelectedIndex call always differs from it and resets the
     * state.
     */
    private var selectedIndex: Int? = null
    fun setSelectedIndex(value: Int) {
        if (selectedIndex != value){
            selectedIndex = value
            // A new index throws away the entered fields, the stage and any error by replacing the
            // state with defaults, while passing the same index again keeps them.
            mutableState.value = ForgotPasswordUiState()
        }
    }

    fun onEmailChanged(value: String) {
        mutableState.update { it.copy(email = value, errorMessage = null) }
    }

    fun onCodeInput(value: String) {
        // Only digits are kept, and at most six of them, so "12a3-4567" becomes "123456".
        val digitsOnly = value.filter { it.isDigit() }.take(6)
        mutableState.update { it.copy(code = digitsOnly, errorMessage = null) }
    }

    fun onNewPasswordChanged(value: String) {
        mutableState.update { it.copy(password = value, errorMessage = null) }
    }

    fun onConfirmPasswordChanged(value: String) {
        mutableState.update { it.copy(confirmPassword = value, errorMessage = null) }
    }

    fun toggleNewPasswordVisibility() {
        mutableState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    fun toggleConfirmPasswordVisibility() {
        mutableState.update { it.copy(isConfirmPasswordVisible = !it.isConfirmPasswordVisible) }
    }

    fun resetToEmailStage() {
        mutableState.update {
            // This goes back to the first step but keeps the typed email and passwords, while the
            // code and the masked address are dropped so the next send starts clean.
            it.copy(stage = ForgotPasswordStage.EnterEmail, code = "", errorMessage = null, sentToMaskedEmail = null)
        }
    }

    fun sendCode(activity: Activity) {
        val snapshot = mutableState.value
        // The call is ignored with no state change unless the stage is EnterEmail and the step is
        // valid.
        if (snapshot.stage != ForgotPasswordStage.EnterEmail) return
        if (!snapshot.isStepValid) return
        // The email is trimmed once here and used both for the request and as the stored email on
        // success.
        val targetEmail = snapshot.email.trim()
        viewModelScope.launch {
            mutableState.update { it.copy(isSubmitting = true, errorMessage = null) }

            // This suspends until the captcha returns, and each of its three outcomes below sets
            // isSubmitting back to false.
            when (val captchaResult = geetestCaptchaClient.verifyActivity(activity)) {
                is CaptchaResult.CaptchaSucceeded -> {
                    // The four captcha token fields are copied into the token type that
                    // requestPasswordReset takes.
                    val captchaToken =
                        ProfileExamCaptchaToken(
                            lotNumber = captchaResult.token.lotNumber,
                            captchaOutput = captchaResult.token.captchaOutput,
                            passToken = captchaResult.token.passToken,
                            genTime = captchaResult.token.genTime
                        )
                    when (
                        val result = requestPasswordReset(
                            targetEmail,
                            captchaToken
                        )
                    ) {
                        is MaskedEmailResult.Success -> {
                            mutableState.update {
                                it.copy(
                                    code = "",
                                    isSubmitting = false,
                                    stage = ForgotPasswordStage.EnterCode,
                                    email = targetEmail,
                                    errorMessage = null,
                                    sentToMaskedEmail = result.maskedEmail ?: targetEmail
                                )
                            }
                        }

                        is MaskedEmailResult.Failure -> mutableState.update {
                            it.copy(isSubmitting = false, errorMessage = result.message)
                        }
                    }
                }

                // A cancelled captcha only ends submitting and shows no error message.
                CaptchaResult.CaptchaCancelled -> mutableState.update { it.copy(isSubmitting = false) }
                is CaptchaResult.CaptchaFailed -> mutableState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = CaptchaErrorMessages.messageFor(captchaResult.code)
                    )
                }
            }
        }
    }

    fun confirm() {
        val snapshot = mutableState.value
        // This runs only in the EnterCode stage, and the snapshot taken above supplies the values
        // sent, so edits made during the request are not used.
        if (snapshot.stage != ForgotPasswordStage.EnterCode) return
        if (!snapshot.isStepValid) return
        viewModelScope.launch {
            mutableState.update { it.copy(isSubmitting = true, errorMessage = null) }
            when (
                val result = confirmPasswordReset(
                    snapshot.email.trim(),
                    snapshot.code,
                    snapshot.password
                )
            ) {
                // Success moves to the Done stage and leaves the fields as they were.
                Outcome.Success -> mutableState.update {
                    it.copy(stage = ForgotPasswordStage.Done, isSubmitting = false)
                }

                is Outcome.Failure -> mutableState.update {
                    // A code that is expired or locked out is cleared so the user enters a new one.
                    val clearedCode = it.code.takeIf {
                        // Any other failure code leaves the entered digits in place, and the error
                        // message is shown either way.
                        result.code == "invalid_or_expired_code" || result.code == "too_many_attempts"
                    }?.let { _ -> "" } ?: it.code
                    it.copy(
                        code = clearedCode,
                        isSubmitting = false,
                        errorMessage = result.message
                    )
                }
            }
        }
    }
}
