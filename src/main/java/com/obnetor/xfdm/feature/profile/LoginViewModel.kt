/*
 * Holds a sign-in/sign-up form in one StateFlow and turns edits, toggles and submits into copies
 * of that state. Field setters clear stale messages. Typing a username starts a debounced
 * availability check, and later typing, mode switches and resets cancel it. Submit reads a
 * snapshot, gates on canSubmit, then launches a coroutine that sets isSubmitting, calls the
 * sign-in or sign-up use case and writes back the result. Sign-up repeats the availability check
 * first and continues only when it returns true.
 */
package com.obnetor.xfdm.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.session.UsernameAvailability
import com.obnetor.xfdm.domain.repository.SignInResult
import com.obnetor.xfdm.domain.repository.SignUpResult
import com.obnetor.xfdm.domain.usecase.user.ChangeAddressUseCase
import com.obnetor.xfdm.domain.usecase.user.FetchProfileUseCase
import com.obnetor.xfdm.domain.usecase.user.UpdateProfileUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val signInUseCase: ChangeAddressUseCase,
    private val signUpUseCase: UpdateProfileUseCase,
    private val checkUsernameAvailabilityUseCase: FetchProfileUseCase,
) : ViewModel() {
    /**
     * Every change goes through update with copy, so concurrent coroutines each apply their edit
     * to the latest state instead of overwriting one another.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest debounced username check; scheduling a new one, switching mode or resetting
     * cancels it so a result for old input is not written later.
     */
    private var usernameCheckJob: Job? = null

    /**
     * Cancels the pending check before restoring defaults; otherwise it could still mark a
     * username Available in the fresh state.
     */
    fun resetState() {
        usernameCheckJob?.cancel()
        _uiState.update { LoginUiState() }
    }

    /**
     * Each field setter also clears errorMessage and successMessage, so a message from the last
     * submit disappears once the user edits.
     */
    fun updateIdentifier(value: String) =
        _uiState.update { it.copy(identifier = value, errorMessage = null, successMessage = null) }

    fun updateUsername(value: String) {
        _uiState.update { it.copy(username = value, errorMessage = null, successMessage = null) }
        scheduleUsernameCheck(value)
    }

    fun updateEmail(value: String) =
        _uiState.update { it.copy(email = value, errorMessage = null, successMessage = null) }

    fun updatePassword(value: String) =
        _uiState.update { it.copy(password = value, errorMessage = null, successMessage = null) }

    fun updateConfirmPassword(value: String) =
        _uiState.update { it.copy(confirmPassword = value, errorMessage = null, successMessage = null) }

    /**
     * Cancels any pending check and blanks every input, visibility flag, agreement and message, so
     * nothing typed in one mode carries into the other.
     */
    fun switchMode(mode: LoginMode) {
        usernameCheckJob?.cancel()
        _uiState.update {
            it.copy(
                mode = mode,
                identifier = "",
                username = "",
                email = "",
                password = "",
                confirmPassword = "",
                isPasswordVisible = false,
                isConfirmPasswordVisible = false,
                hasAcceptedTerms = false,
                usernameCheckState = UsernameCheckState.Idle,
                usernameMessage = null,
                errorMessage = null,
                successMessage = null,
            )
        }
    }

    /**
     * Clears errorMessage only, leaving any successMessage in place.
     */
    fun toggleAgreement() =
        _uiState.update { it.copy(hasAcceptedTerms = !it.hasAcceptedTerms, errorMessage = null) }

    fun toggleConfirmPasswordVisibility() =
        _uiState.update { it.copy(isConfirmPasswordVisible = !it.isConfirmPasswordVisible) }

    fun togglePasswordVisibility() =
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }

    /**
     * One snapshot is read, so the mode and fields submitted are the ones that passed canSubmit,
     * even if the user keeps typing while the request runs.
     */
    fun submit() {
        val snapshot = _uiState.value
        if (!snapshot.canSubmit) return
        when (snapshot.mode) {
            LoginMode.SignIn -> submitSignIn(snapshot)
            LoginMode.SignUp -> submitSignUp(snapshot)
        }
    }

    private fun submitSignIn(snapshot: LoginUiState) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            when (val result = signInUseCase(snapshot.identifier, snapshot.password)) {
                // Success only clears the flag; no message is set here.
                SignInResult.Success -> _uiState.update { it.copy(isSubmitting = false) }
                is SignInResult.Failure -> _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = result.message
                    )
                }
            }
        }
    }

    private fun submitSignUp(snapshot: LoginUiState) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null, successMessage = null) }
            val username = snapshot.username.trim()
            // The username is checked again just before sign-up; if it is unavailable or no longer
            // matches the current field, isSubmitting is reset and the sign-up call is skipped.
            if (!checkUsernameNow(username)) {
                _uiState.update { it.copy(isSubmitting = false) }
                return@launch
            }
            when (val result = signUpUseCase(snapshot.email.trim(), snapshot.password, username)) {
                is SignUpResult.Success -> _uiState.update {
                    // needsEmailConfirmation picks the text: one asks the user to confirm by
                    // email, the other says the app is being entered.
                    it.copy(
                        isSubmitting = false,
                        successMessage = if (result.needsEmailConfirmation) "确认邮件已发送，请查收邮箱完成注册" else "注册成功，正在进入应用",
                    )
                }

                is SignUpResult.Failure -> _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = result.message
                    )
                }
            }
        }
    }

    /**
     * State is set first so the UI reacts at once: blank gives Idle, a validation error gives
     * Unavailable with that text, otherwise Checking. For example "ab" (length 2) becomes
     * Unavailable with the length message and no lookup runs.
     */
    private fun scheduleUsernameCheck(value: String) {
        usernameCheckJob?.cancel()
        val username = value.trim()
        val validation = validateUsername(username)
        _uiState.update {
            when {
                username.isBlank() -> it.copy(usernameCheckState = UsernameCheckState.Idle, usernameMessage = null)
                validation != null -> it.copy(usernameCheckState = UsernameCheckState.Unavailable, usernameMessage = validation)
                else -> it.copy(usernameCheckState = UsernameCheckState.Checking, usernameMessage = "正在检查用户名...")
            }
        }
        if (validation != null || username.isBlank()) return
        // Cancelling this job during the 400 ms delay drops the query, so fast typing yields one
        // lookup for the final value.
        usernameCheckJob = viewModelScope.launch {
            // Debounce typing before querying availability.
            delay(400L)
            checkUsernameNow(username)
        }
    }

    /**
     * Returns true only when the name is Available and the trimmed field still equals it; a result
     * for older input never changes state.
     */
    private suspend fun checkUsernameNow(username: String): Boolean {
        return when (val result = checkUsernameAvailabilityUseCase(username)) {
            UsernameAvailability.Available -> {
                if (_uiState.value.username.trim() == username) {
                    _uiState.update {
                        it.copy(
                            usernameCheckState = UsernameCheckState.Available,
                            usernameMessage = "该用户名可用",
                        )
                    }
                    true
                } else false
            }

            is UsernameAvailability.Unavailable -> {
                // Writes the result's message only for a matching name, but returns false either
                // way.
                if (_uiState.value.username.trim() == username) {
                    _uiState.update {
                        it.copy(
                            usernameCheckState = UsernameCheckState.Unavailable,
                            usernameMessage = result.message
                        )
                    }
                }
                false
            }
        }
    }

    // Returns an error message, or null when the username is well-formed.
    private fun validateUsername(username: String): String? {
        // Length is checked before the pattern, so 3 to 20 characters inclusive pass and a
        // 21-character name gets the length message.
        if (username.length !in 3..20) return "用户名长度需为 3–20 个字符"
        if (!LoginUiState.USERNAME_PATTERN.matches(username)) return "用户名只能使用字母、数字和下划线"
        return null
    }
}
