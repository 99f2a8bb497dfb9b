/*
 * load, retry and switchSeason all go through observe, which cancels the previous collection and
 * feeds every emission into apply; refresh sends a one-shot fetch through apply too. apply alone
 * turns an AnimeAccess into a UI state and counts failures, while refresh and setFavoriteStatus
 * patch the shown Content in place. currentAnimeId is set only in observe.
 */
package com.obnetor.xfdm.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cast.usecase.RefreshAnimeDetailUseCase
import app.cast.usecase.ObserveAnimeDetailUseCase
import app.profile.SetFavoriteResult
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.repository.AnimeAccess
import com.obnetor.xfdm.domain.usecase.profile.UpdateFavoriteUseCase
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Detail page state: the anime's detail (cached first, then fresh), season switches, refresh and
 * the favorite status.
 */
@HiltViewModel
class AnimeDetailViewModel @Inject constructor(
    private val observeAnimeDetail: ObserveAnimeDetailUseCase,
    private val refreshAnimeDetail: RefreshAnimeDetailUseCase,
    private val updateFavorite: UpdateFavoriteUseCase,
    observeSession: ObserveSessionUseCase,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow<AnimeDetailUiState>(AnimeDetailUiState.Loading)
    val uiState: StateFlow<AnimeDetailUiState> = mutableUiState.asStateFlow()

    /**
     * Mirrors whether favoriteStatus is non-null; apply sets it on Content, and so does a
     * successful setFavoriteStatus.
     */
    private val mutableIsFavorite = MutableStateFlow(false)
    val isFavorite: StateFlow<Boolean> = mutableIsFavorite.asStateFlow()

    /** Following (追番) needs an account: signed out, the follow button asks to sign in first. */
    val isSignedIn: StateFlow<Boolean> = observeSession.observeSession().map { it != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Null until the first observe; retry and refresh do nothing while it is null, and release
     * keeps it.
     */
    private var currentAnimeId: Long? = null
    private var loadJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * Errors shown in a row; only a Content result resets it, so retry does not: fail, retry, fail
     * gives 1, then 2.
     */
    private var consecutiveFailures = 0

    fun load(animeId: Long) {
        // Skips only a repeat of the id being collected; a new id, or the same id after release or
        // a finished collection, observes again.
        if (animeId == currentAnimeId && loadJob?.isActive == true) return
        observe(animeId)
    }

    /** Stops observing; the last state stays, and load() starts again. */
    fun release() {
        loadJob?.cancel()
        refreshJob?.cancel()
        // Nulling loadJob lets a later load of the same id pass its guard; a cancelled refreshJob
        // is already inactive.
        loadJob = null
    }

    fun retry() {
        val animeId = currentAnimeId ?: return
        mutableUiState.value = AnimeDetailUiState.Loading
        observe(animeId)
    }

    fun refresh() {
        val animeId = currentAnimeId ?: return
        // One refresh at a time; calls made while one runs are dropped.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            mutableUiState.update { (it as? AnimeDetailUiState.Content)?.copy(isRefreshing = true) ?: it }
            // animeId was read at the start, so a season switch during the call does not change
            // what is fetched.
            val result = refreshAnimeDetail.refreshAnimeDetail(animeId)
            // A failed refresh over shown content keeps the content.
            if (result is AnimeAccess.Error && mutableUiState.value is AnimeDetailUiState.Content) {
                mutableUiState.update { (it as AnimeDetailUiState.Content).copy(isRefreshing = false, message = result.message) }
            } else {
                apply(result)
            }
        }
    }

    /** Shows the current season while the chosen one loads, then switches to it. */
    fun switchSeason(seasonId: Long) {
        // With no Content shown there is no season to keep, so this falls back to a plain load.
        val current = mutableUiState.value as? AnimeDetailUiState.Content ?: return load(seasonId)
        if (seasonId == current.payload.anime.id) return
        mutableUiState.value = current.copy(switchingToAnimeId = seasonId)
        // currentAnimeId moves to seasonId here, so later refresh and retry target the new season
        // even if this load fails.
        observe(seasonId)
    }

    fun setFavoriteStatus(status: FavoriteStatus?) {
        // Needs shown Content for the anime id; in any other state the call is ignored.
        val content = mutableUiState.value as? AnimeDetailUiState.Content ?: return
        // A null status removes the favorite.
        val animeId = content.payload.anime.id
        viewModelScope.launch {
            when (val result = updateFavorite.updateFavorite(animeId, status)) {
                is SetFavoriteResult.Success -> {
                    mutableIsFavorite.value = result.status != null
                    // Writes the status only if the page still shows the same anime, so a season
                    // switch meanwhile leaves the new content alone.
                    mutableUiState.update { state ->
                        if (state is AnimeDetailUiState.Content && state.payload.anime.id == animeId) {
                            state.copy(payload = state.payload.copy(favoriteStatus = result.status))
                        } else {
                            state
                        }
                    }
                }
                is SetFavoriteResult.Failure -> mutableUiState.update {
                    (it as? AnimeDetailUiState.Content)?.copy(message = result.message.ifBlank { "收藏状态更新失败，请稍后重试" }) ?: it
                }
            }
        }
    }

    private fun observe(animeId: Long) {
        currentAnimeId = animeId
        // Cancelling first keeps the old id's emissions from overwriting state for the new one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            observeAnimeDetail.observeAnimeDetail(animeId).collect(::apply)
        }
    }

    private fun apply(result: AnimeAccess) {
        val switching = mutableUiState.value as? AnimeDetailUiState.Content
        mutableUiState.value = when (result) {
            is AnimeAccess.Content -> {
                consecutiveFailures = 0
                mutableIsFavorite.value = result.payload.favoriteStatus != null
                AnimeDetailUiState.Content(payload = result.payload, message = result.notice)
            }
            // While switching seasons, a failed switch leaves the shown season in place.
            is AnimeAccess.Error -> if (switching?.switchingToAnimeId != null) {
                // A failed switch clears the pending switch and does not add to
                // consecutiveFailures.
                switching.copy(switchingToAnimeId = null, message = result.message)
            } else {
                consecutiveFailures += 1
                // Without a pending switch, an observed error replaces any shown content, unlike a
                // failed refresh.
                AnimeDetailUiState.Error(result.message, consecutiveFailures = consecutiveFailures)
            }
            is AnimeAccess.Locked -> AnimeDetailUiState.Locked(result.animeId)
            is AnimeAccess.NotFound -> AnimeDetailUiState.NotFound(result.animeId)
        }
    }
}
