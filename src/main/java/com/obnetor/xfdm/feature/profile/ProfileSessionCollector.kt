/*
 * Maps each emitted session state onto the view model's uiState. Signing in keeps an existing
 * loaded state and updates its profile, offline flag and notice, or starts a new loaded state with
 * page data marked as loading. It then notifies the view model and launches a membership refresh.
 * Signing out or an error cancels any running refresh job before replacing the state.
 */
package com.obnetor.xfdm.feature.profile

import androidx.lifecycle.viewModelScope
import app.session.UserSessionState
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ProfileSessionCollector(
    private val viewModel: ProfileViewModel
) : FlowCollector<UserSessionState> {
    override suspend fun emit(value: UserSessionState) {
        handleState(value)
    }

    private suspend fun handleState(state: UserSessionState) {
        when (state) {
            UserSessionState.Loading -> {
                // Loading resets to idle only when no profile is shown yet, so a reload does not
                // blank loaded content.
                if (viewModel.uiState.value !is ProfileUiState.LoadedState) {
                    viewModel.uiState.value = ProfileUiState.IdleState
                }
            }

            is UserSessionState.SignedIn -> {
                val currentState = viewModel.uiState.value as? ProfileUiState.LoadedState
                viewModel.uiState.value = currentState?.copy(profile = state.profile)
                    ?.copy(
                        isOffline = state.isOffline,
                        sessionNotice = state.notice
                    ) ?: ProfileUiState.LoadedState(
                    profile = state.profile,
                    isOffline = state.isOffline,
                    sessionNotice = state.notice,
                    isPageDataLoading = true
                )
                viewModel.onProfileLoaded()
                // Launched separately in viewModelScope so that emit returns without waiting for
                // the membership refresh.
                viewModel.viewModelScope.launch {
                    viewModel.refreshMembershipSessionUseCase.refreshMembership(PaymentRecoveryEntry.ProfilePage)
                }
            }

            UserSessionState.SignedOut -> {
                viewModel.refreshJob?.cancel()
                viewModel.uiState.value = ProfileUiState.EmptyState
            }

            is UserSessionState.Error -> {
                viewModel.refreshJob?.cancel()
                viewModel.uiState.value = ProfileUiState.ErrorState(state.message)
            }
        }
    }
}
