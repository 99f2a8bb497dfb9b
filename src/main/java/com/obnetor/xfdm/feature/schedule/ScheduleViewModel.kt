/*
 * Keeps the schedule screen's state in one flow fed by a schedule observation started at creation
 * and by one-off refreshes. Refreshes come from the screen, or from network recovery while an
 * error is shown. Both paths map results through toUiState, which keeps the chosen weekday across
 * new feeds and counts consecutive failures. Refresh is ignored while the observation job or an
 * earlier refresh job is still active.
 */
package com.obnetor.xfdm.feature.schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.repository.FeedResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import network.ObserveNetworkRecoveryUseCase
import app.schedule.ScheduleFeed
import app.schedule.ScheduleWeekdaySection
import usecase.ObserveScheduleUseCase
import usecase.RefreshScheduleUseCase

@HiltViewModel
class ScheduleViewModel
@Inject
constructor(
    private val observeSchedule: ObserveScheduleUseCase,
    private val refreshSchedule: RefreshScheduleUseCase,
    private val observeNetworkRecovery: ObserveNetworkRecoveryUseCase,
) : ViewModel() {
  private val stateFlow = MutableStateFlow<ScheduleUiState>(ScheduleUiState.Loading)
  // Counts consecutive errors: it is reset on any Content result and incremented before being
  // stored, so the first error carries 1.
  private var failureCount = 0
  private var observeJob: Job? = null
  private var refreshJob: Job? = null
  val uiState: StateFlow<ScheduleUiState> = stateFlow.asStateFlow()

  init {
    observeJob = viewModelScope.launch {
      observeSchedule()
          .collect { result -> stateFlow.value = result.toUiState(isRefreshing = false) }
    }
    viewModelScope.launch {
      observeNetworkRecovery().collect {
        // Recovery only triggers a refresh while the error screen is shown.
        if (stateFlow.value is ScheduleUiState.Error) {
          refresh()
        }
      }
    }
  }

  fun refresh() {
    // Skip while the initial observation or an earlier refresh is still running.
    if (observeJob?.isActive == true) return
    if (refreshJob?.isActive == true) return
    refreshJob = viewModelScope.launch {
      val current = stateFlow.value
      // Only Content shows the spinner and drops its notice; Loading or Error stay as they are
      // until the result arrives.
      if (current is ScheduleUiState.Content) {
        stateFlow.value = current.copy(isRefreshing = true, notice = null)
      }
      val result = refreshSchedule()
      stateFlow.value =
          if (result is FeedResult.Error && stateFlow.value is ScheduleUiState.Content) {
            (stateFlow.value as ScheduleUiState.Content).copy(isRefreshing = false)
          } else {
            result.toUiState(isRefreshing = false)
          }
    }
  }

  fun retry() = refresh()

  fun selectWeekday(weekday: Int) {
    // Ignored unless content is shown and the feed has a section for that weekday.
    val current = stateFlow.value as? ScheduleUiState.Content ?: return
    val section = current.feed.findWeekday(weekday) ?: return
    stateFlow.value =
        current.copy(
            selectedWeekday = section.weekday,
            selectedSection = section,
            isRefreshing = false,
        )
  }

  private fun FeedResult.toUiState(isRefreshing: Boolean): ScheduleUiState {
    return when (this) {
      is FeedResult.Content -> {
        failureCount = 0
        // Read before the new state is assigned, so a new feed keeps the user's weekday; otherwise
        // today's weekday is used.
        val selected = (stateFlow.value as? ScheduleUiState.Content)?.selectedWeekday
        feed.toContentState(
            selectedWeekday = selected ?: feed.todayWeekday,
            isRefreshing = isRefreshing,
            notice = notice,
        )
      }
      is FeedResult.Error -> ScheduleUiState.Error(message, ++failureCount)
    }
  }

  private fun ScheduleFeed.toContentState(
      selectedWeekday: Int,
      isRefreshing: Boolean,
      notice: String?,
  ): ScheduleUiState {
    // Falls back from the selected day to today, then to the first section; first() throws if
    // sections is empty.
    val section =
        findWeekday(selectedWeekday) ?: findWeekday(todayWeekday) ?: sections.first()
    return ScheduleUiState.Content(
        feed = this,
        selectedWeekday = section.weekday,
        selectedSection = section,
        isRefreshing = isRefreshing,
        notice = notice,
    )
  }

  private fun ScheduleFeed.findWeekday(weekday: Int): ScheduleWeekdaySection? =
      sections.firstOrNull { it.weekday == weekday }
}
