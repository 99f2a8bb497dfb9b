/*
 * Builds the notification screen's single state stream from the signed-in session, the
 * notification list and the system shade setting. The collector started in init switches on the
 * session. Signed out gives a fixed state. Signed in observes notifications, restarted by a
 * refresh counter; each run starts with a loading state and ends with an error state if the flow
 * fails. A consecutive-failure count is then added and the shade flag combined in, and the result
 * is written to the state. The mark-read actions run in viewModelScope and report failures only as
 * an error message in that same state.
 */
package com.obnetor.xfdm.feature.notification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import notification.XfdmNotification
import usecase3.MarkNotificationReadUseCase
import usecase3.MarkAllNotificationsReadUseCase
import usecase3.ObserveProviderUseCase
import usecase3.ObserveRecentUseCase
import usecase3.RefreshProviderUseCase
import java.util.UUID

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class NotificationViewModel @Inject constructor(
    private val observeCurrentUser: ObserveSessionUseCase,
    private val observeNotifications: ObserveRecentUseCase,
    private val markNotificationRead: MarkNotificationReadUseCase,
    private val markAllNotificationsRead: MarkAllNotificationsReadUseCase,
    private val observeNotificationShadeEnabled: ObserveProviderUseCase,
    private val refreshNotificationShadeStatus: RefreshProviderUseCase,
) : ViewModel() {
    /**
     * Starts at 0 so the signed-in branch emits at once; each increment is a new value, so every
     * call restarts the notification observation.
     */
    private val refreshTrigger = MutableStateFlow(0L)
    /**
     * Changed only inside the init pipeline's map, which runs in the single collector launched in
     * init.
     */
    private var pendingCount = 0
    private val _uiState = MutableStateFlow(NotificationUiState())
    val uiState: StateFlow<NotificationUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val notificationsFlow = observeCurrentUser.observeSession()
                .flatMapLatest { user ->
                    if (user == null) {
                        // Signed out never loads, so this state has isLoading false and no items.
                        flowOf(
                            NotificationUiState(
                                isSignedIn = false,
                                isLoading = false,
                            )
                        )
                    } else {
                        // flatMapLatest cancels the previous observation whenever the session or
                        // the trigger emits a new value.
                        refreshTrigger
                            .flatMapLatest {
                                observeNotifications.observe()
                                    .map { notifications ->
                                        NotificationUiState(
                                            isSignedIn = true,
                                            isLoading = false,
                                            items = notifications,
                                        )
                                    }
                                    .onStart {
                                        // Each restart shows loading first, which replaces the
                                        // items until the list emits again.
                                        emit(
                                            NotificationUiState(
                                                isSignedIn = true,
                                                isLoading = true,
                                            )
                                        )
                                    }
                                    .catch {
                                        // After this error state the inner flow ends, so only a
                                        // new trigger value or session change loads again.
                                        emit(
                                            NotificationUiState(
                                                isSignedIn = true,
                                                isLoading = false,
                                                errorMessage = "通知加载失败，请稍后再试",
                                            )
                                        )
                                    }
                            }
                    }
                }
            // combine emits only after both the notification state and the shade flag have emitted
            // at least once.
            combine(
                notificationsFlow.map { state ->
                    // Counts consecutive failed loads; a non-empty successful load resets it.
                    pendingCount = when {
                        state.errorMessage != null -> pendingCount + 1
                        // Loading states and empty lists keep the count: error, error, loading,
                        // empty gives 2, 2, 2, 2, and a later non-empty list gives 0.
                        state.items.isNullOrEmpty().not() -> 0
                        else -> pendingCount
                    }
                    state.copy(consecutiveFailures = pendingCount)
                },
                observeNotificationShadeEnabled.observe(),
            ) { state, enabled ->
                state.copy(isShadeEnabledBySystem = enabled)
            }.collect { state ->
                _uiState.update { current ->
                    state.copy(
                        isMarkingAllRead = current.isMarkingAllRead,
                    )
                }
            }
        }
    }

    /**
     * Returns early when nothing is unread or a mark-all is already running, so taps are not
     * duplicated.
     */
    fun markAllAsRead() {
        if (_uiState.value.unreadCount == 0 || _uiState.value.isMarkingAllRead) return

        viewModelScope.launch {
            // Clears any earlier error and sets the flag that the init collector carries over into
            // each new emission.
            _uiState.update { it.copy(errorMessage = null, isMarkingAllRead = true) }
            runCatching {
                markAllNotificationsRead.markAllAsRead()
            }.onFailure {
                _uiState.update {
                    it.copy(
                        errorMessage = "通知操作失败，请稍后再试",
                    )
                }
            }
            // Runs after success or failure, so the guard never stays locked.
            _uiState.update { it.copy(isMarkingAllRead = false) }
        }
    }

    /**
     * Already-read items launch no work.
     */
    fun markIfUnread(notification: XfdmNotification) {
        if (notification.isRead) return
        markAsRead(notification.id)
    }

    /**
     * Has no in-progress flag, so repeated calls each launch their own request.
     */
    fun markAsRead(notificationId: UUID) {
        viewModelScope.launch {
            runCatching {
                markNotificationRead.markAsRead(notificationId)
            }.onFailure {
                _uiState.update {
                    it.copy(
                        errorMessage = "通知操作失败，请稍后再试",
                    )
                }
            }
        }
    }

    /**
     * The state's shade flag changes only through the flow observed in init, not from this call.
     */
    fun refreshShadeStatus() {
        refreshNotificationShadeStatus.refresh()
    }

    /**
     * Affects loading only while signed in, because only that branch observes the trigger.
     */
    fun incrementRefreshTrigger() {
        refreshTrigger.update { it + 1 }
    }
}
