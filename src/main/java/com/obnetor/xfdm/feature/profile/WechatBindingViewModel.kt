/*
 * Drives the screen that links an account to WeChat notifications and keeps all screen data in one
 * state flow. The init collector turns each auth state into a fresh state, and loads the binding
 * when that state carries a user id. Each public action first checks that no load, refresh or
 * other action is running. It then marks its action, calls one use case and writes the result. A
 * result is applied only while the same user id is current, and most failures go through
 * showFailure.
 */
package com.obnetor.xfdm.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason
import com.obnetor.xfdm.domain.model.wechat.WechatNotificationPreference
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import binding.BindingScreenState
import result.BindingResult
import usecase.DeleteBindingUseCase
import usecase.GetBindingUseCase
import usecase.IssueChallengeUseCase
import usecase.ObserveAuthState
import usecase.UpdateEnabledUseCase
import usecase.UpdatePreferenceUseCase

@HiltViewModel
class WechatBindingViewModel @Inject constructor(
    observeAuthState: ObserveAuthState,
    private val getBindingUseCase: GetBindingUseCase,
    private val issueChallengeUseCase: IssueChallengeUseCase,
    private val updateEnabledUseCase: UpdateEnabledUseCase,
    private val updatePreferenceUseCase: UpdatePreferenceUseCase,
    private val deleteBindingUseCase: DeleteBindingUseCase,
) : ViewModel() {
    /**
     * Only this class writes the backing store; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow(WechatBindingUiState())
    val state: StateFlow<WechatBindingUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels the previous block, including any loadBinding it started, when
            // a new auth state arrives. Each branch replaces the whole state, which drops the
            // prior user's binding, challenge, action and messages.
            observeAuthState().collectLatest { authState ->
                when (authState) {
                    BindingScreenState.Loading -> _state.value = WechatBindingUiState(authState = authState)
                    BindingScreenState.SignedOut -> _state.value = WechatBindingUiState(
                        authState = authState,
                        isLoading = false,
                    )
                    is BindingScreenState.Bound -> _state.value = WechatBindingUiState(
                        authState = authState,
                        isLoading = false,
                        errorMessage = authState.message,
                    )
                    is BindingScreenState.Unbound -> {
                        // This is the only branch with a user id, so it is the only one that
                        // fetches the binding; getCurrentUserId later reads that id.
                        _state.value = WechatBindingUiState(
                            authState = authState,
                            isLoading = true,
                        )
                        loadBinding(userId = authState.userId, showLoading = true)
                    }
                }
            }
        }
    }

    fun refresh() {
        val userId = getCurrentUserId() ?: return
        // Skips when any load, refresh or action is in flight, so two fetches never race.
        if (_state.value.isLoading || _state.value.isRefreshing || _state.value.action != null) return
        viewModelScope.launch {
            loadBinding(userId = userId, showLoading = false)
        }
    }

    fun issueChallenge() {
        val userId = getCurrentUserId() ?: return
        val snapshot = _state.value
        // A code is issued only while no binding is loaded and nothing else is running.
        if (snapshot.binding != null || snapshot.isLoading || snapshot.isRefreshing || snapshot.action != null) return
        viewModelScope.launch {
            // Setting action before the call blocks the other entry points until the result clears
            // it.
            _state.update {
                it.copy(
                    action = WechatBindingAction.IssueChallenge,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            // The user may change during this suspension. The isCurrentUser checks then drop the
            // stale result, and action needs no reset because the auth collector has already
            // replaced the state.
            when (val result = issueChallengeUseCase()) {
                is BindingResult.Success -> {
                    if (isCurrentUser(userId)) {
                        _state.update {
                            it.copy(
                                challenge = result.value,
                                action = null,
                                infoMessage = "绑定码已生成，请前往微信发送",
                            )
                        }
                    }
                }
                is BindingResult.Failure -> {
                    if (isCurrentUser(userId)) {
                        // AlreadyBound is not shown as an error. The binding is fetched instead,
                        // and the info message stays visible because loadBinding never changes
                        // infoMessage.
                        if (result.reason == WechatBindingFailureReason.AlreadyBound) {
                            _state.update {
                                it.copy(
                                    action = null,
                                    infoMessage = "账号已绑定，正在同步状态",
                                )
                            }
                            loadBinding(userId = userId, showLoading = false)
                        } else {
                            showFailure(result.reason)
                        }
                    }
                }
            }
        }
    }

    fun onBindingCodeCopied() {
        // The tap is ignored unless a code has been issued.
        if (_state.value.challenge == null) return
        _state.update {
            it.copy(
                infoMessage = "绑定码已复制，可前往微信发送",
                errorMessage = null,
            )
        }
    }

    fun unbind() {
        val userId = getCurrentUserId() ?: return
        val snapshot = _state.value
        // Unbind needs a loaded binding and no other action, load or refresh in flight.
        if (snapshot.binding == null || snapshot.isLoading || snapshot.isRefreshing || snapshot.action != null) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    action = WechatBindingAction.Unbind,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            when (val result = deleteBindingUseCase()) {
                is BindingResult.Success -> {
                    if (isCurrentUser(userId)) {
                        _state.update {
                            // Clearing the challenge as well returns the screen to its unbound
                            // form, and issueChallenge's binding == null check passes again.
                            it.copy(
                                binding = null,
                                challenge = null,
                                action = null,
                                updatingPreference = null,
                                infoMessage = "已解除当前稀饭动漫账号的微信绑定",
                            )
                        }
                    }
                }
                is BindingResult.Failure -> {
                    if (isCurrentUser(userId)) {
                        showFailure(result.reason)
                    }
                }
            }
        }
    }

    fun updateEnabled(enabled: Boolean) {
        val userId = getCurrentUserId() ?: return
        val binding = _state.value.binding ?: return
        // Returns early when the flag already matches the request, e.g. binding.enabled true and
        // enabled true. This check does not look at isLoading.
        if (_state.value.isRefreshing || _state.value.action != null || binding.enabled == enabled) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    action = WechatBindingAction.UpdateEnabled,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            // The binding captured before launch is sent. On success that same snapshot is copied
            // with the new flag, rather than being re-read from state.
            when (val result = updateEnabledUseCase(binding, enabled)) {
                is BindingResult.Success -> {
                    if (isCurrentUser(userId)) {
                        // A success whose value is false triggers a resync from the server instead
                        // of applying the change locally.
                        if (result.value) {
                            _state.update {
                                it.copy(
                                    binding = binding.copy(enabled = enabled),
                                    action = null,
                                    infoMessage = if (enabled) "微信消息推送已开启" else "微信消息推送已暂停",
                                )
                            }
                        } else {
                            resyncBinding(userId)
                        }
                    }
                }
                is BindingResult.Failure -> {
                    if (isCurrentUser(userId)) {
                        showFailure(result.reason)
                    }
                }
            }
        }
    }

    fun updatePreference(preference: WechatNotificationPreference, enabled: Boolean) {
        val userId = getCurrentUserId() ?: return
        val binding = _state.value.binding ?: return
        // A toggle to the value that binding.isPreferenceEnabled already reports does nothing.
        if (_state.value.isRefreshing || _state.value.action != null || binding.isPreferenceEnabled(preference) == enabled) return
        viewModelScope.launch {
            _state.update {
                // updatingPreference marks which preference is pending. Success, resync and
                // showFailure each set it back to null.
                it.copy(
                    action = WechatBindingAction.UpdatePreference,
                    updatingPreference = preference,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            when (val result = updatePreferenceUseCase(binding, preference, enabled)) {
                is BindingResult.Success -> {
                    if (isCurrentUser(userId)) {
                        if (result.value) {
                            _state.update {
                                // disabledTypes becomes whatever binding.withPreference returns
                                // for this preference and value.
                                it.copy(
                                    binding = binding.copy(
                                        disabledTypes = binding.withPreference(preference, enabled),
                                    ),
                                    action = null,
                                    updatingPreference = null,
                                    infoMessage = "通知偏好已保存",
                                )
                            }
                        } else {
                            resyncBinding(userId)
                        }
                    }
                }
                is BindingResult.Failure -> {
                    if (isCurrentUser(userId)) {
                        showFailure(result.reason)
                    }
                }
            }
        }
    }

    /**
     * For AuthRequired, the whole state is replaced with SignedOut. getCurrentUserId then returns
     * null, so actions return early and pending results fail isCurrentUser. Any other reason keeps
     * the data, clears all progress flags and shows the mapped message.
     */
    fun showFailure(reason: WechatBindingFailureReason) {
        if (reason == WechatBindingFailureReason.AuthRequired) {
            _state.value = WechatBindingUiState(
                authState = BindingScreenState.SignedOut,
                isLoading = false,
            )
        } else {
            _state.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    action = null,
                    updatingPreference = null,
                    errorMessage = WechatBindingFailureMessages.messageFor(reason),
                )
            }
        }
    }

    /**
     * Called from init with showLoading true, and from refresh, the AlreadyBound path and
     * resyncBinding with false.
     */
    private suspend fun loadBinding(userId: UUID, showLoading: Boolean) {
        // This check runs before any state change, so a load for a replaced user leaves the flags
        // alone.
        if (!isCurrentUser(userId)) return
        _state.update {
            // showLoading true gives isLoading true and isRefreshing false; false gives the
            // reverse.
            it.copy(
                isLoading = showLoading,
                isRefreshing = !showLoading,
                errorMessage = null,
            )
        }
        when (val result = getBindingUseCase()) {
            is BindingResult.Success -> {
                if (isCurrentUser(userId)) {
                    val binding = result.value
                    _state.update {
                        // A null binding keeps any issued challenge, so a pending code survives a
                        // refresh. A non-null binding drops the code. Clearing action and
                        // updatingPreference here is how the AlreadyBound and resync paths end
                        // their action.
                        it.copy(
                            binding = binding,
                            challenge = if (binding == null) it.challenge else null,
                            isLoading = false,
                            isRefreshing = false,
                            action = null,
                            updatingPreference = null,
                            errorMessage = null,
                        )
                    }
                }
            }
            is BindingResult.Failure -> {
                if (isCurrentUser(userId)) {
                    showFailure(result.reason)
                }
            }
        }
    }

    /**
     * Clears the action and preference marker, then reloads as a refresh. Its info message stays
     * until the next action clears it.
     */
    private suspend fun resyncBinding(userId: UUID) {
        _state.update {
            it.copy(
                action = null,
                updatingPreference = null,
                infoMessage = "绑定状态已变化，正在同步",
            )
        }
        loadBinding(userId = userId, showLoading = false)
    }

    private fun getCurrentUserId(): UUID? {
        // Only the Unbound auth state carries a user id. Every other state yields null, which
        // makes the public actions return early.
        return (_state.value.authState as? BindingScreenState.Unbound)?.userId
    }

    // Results are only applied while the same user is still signed in.
    private fun isCurrentUser(userId: UUID): Boolean = getCurrentUserId() == userId
}
