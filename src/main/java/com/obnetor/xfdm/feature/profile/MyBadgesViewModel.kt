/*
 * Keeps the page in one MutableStateFlow with three writers: the cached-snapshot collector, the
 * server result of refresh, and the save result of select. Construction starts the collector
 * before the first refresh. A successful save patches the snapshot in place, and a failed save
 * reloads the list.
 */
package com.obnetor.xfdm.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.badge.model.BadgeSnapshotResult
import app.badge.model.PrimaryBadgeResult
import app.badge.model.UserBadgeItem
import com.obnetor.xfdm.domain.usecase.badges.ObserveMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.RefreshMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.SetPrimaryBadgeUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The "my badges" page: the cached list as it arrives, a refresh from the server, and wearing or
 * taking off the primary badge (MyBadgesScreen's onRetry, onWear and onUnwear).
 */
@HiltViewModel
class MyBadgesViewModel @Inject constructor(
    observeMyBadges: ObserveMyBadgesUseCase,
    private val refreshMyBadges: RefreshMyBadgesUseCase,
    private val setPrimaryBadge: SetPrimaryBadgeUseCase,
) : ViewModel() {
    /**
     * Only this class writes the state; the screen sees it read-only through state.
     */
    private val _state = MutableStateFlow(MyBadgesUiState())
    val state: StateFlow<MyBadgesUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Null emissions are skipped, so isLoading stays true until a real snapshot or a
            // refresh result arrives.
            observeMyBadges().filterNotNull().collect { snapshot ->
                _state.update { it.copy(snapshot = snapshot, isLoading = false) }
            }
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // A retry first clears the previous error.
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = refreshMyBadges()) {
                is BadgeSnapshotResult.Success -> _state.update { it.copy(snapshot = result.snapshot, isLoading = false) }
                is BadgeSnapshotResult.Failure -> _state.update { it.copy(isLoading = false, errorMessage = result.reason.failureMessage()) }
            }
        }
    }

    /**
     * Wearing names the badge in its message; unwear passes a null id to clear the primary badge.
     */
    fun wear(badge: UserBadgeItem) = select(badge.id, "已佩戴「${badge.name}」")

    fun unwear() = select(null, "已取下徽章")

    private fun select(badgeId: UUID?, doneMessage: String) {
        // A wear or unwear tapped while a save is running is dropped, not queued.
        if (_state.value.isSaving) return
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, errorMessage = null, infoMessage = null) }
            when (val result = setPrimaryBadge(badgeId)) {
                is PrimaryBadgeResult.Success -> _state.update {
                    // With no snapshot loaded yet, the state keeps null; otherwise selectBadge
                    // gets the server's primary badge and the requested id.
                    it.copy(
                        snapshot = it.snapshot?.selectBadge(result.primaryBadge, badgeId),
                        isSaving = false,
                        infoMessage = doneMessage,
                    )
                }
                is PrimaryBadgeResult.Failure -> {
                    // isSaving is released before the reload so the buttons work again.
                    _state.update { it.copy(isSaving = false, errorMessage = result.reason.failureMessage()) }
                    // A badge that is gone or no longer earned is dropped from the list by a reload.
                    refresh()
                }
            }
        }
    }
}
