/*
 * Shares one remote notification subscription among all collectors and holds it as a Loaded,
 * Failed or Empty state. observeNotifications maps that state to a list cut to the caller's limit,
 * and it restarts the subscription when the last state was Failed. Both mark-read calls go through
 * observedMutation, which reports a failure and then rethrows it. Cancellation is rethrown without
 * a report on both paths.
 */
package com.obnetor.xfdm.data.repository.notification

import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.supabase.notification.NotificationRemoteSource
import com.obnetor.xfdm.domain.repository.NotificationRepository
import java.util.UUID
import notification.XfdmNotification
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.*
import app.observability.reportFailure

@Singleton
class NotificationRepositoryImpl(
    private val remote: NotificationRemoteSource,
    private val problemReporter: ProblemReporter,
    private val sharingScope: CoroutineScope,
) : NotificationRepository {

    /**
     * Builds its own sharing scope on Dispatchers.Default. SupervisorJob keeps one failed child
     * from cancelling the scope.
     */
    @Inject
    constructor(
        remote: NotificationRemoteSource,
        problemReporter: ProblemReporter,
    ) : this(remote, problemReporter, CoroutineScope(SupervisorJob() + Dispatchers.Default))

    // Bumping this value restarts the upstream subscription.
    private val reloadTrigger = MutableStateFlow(0L)

    /**
     * flatMapLatest cancels the old subscription each time reloadTrigger changes. It always asks
     * for 100 items, the most any caller can receive.
     */
    private val notificationsState = reloadTrigger.flatMapLatest {
        remote.observeNotifications(100)
    }.map<List<XfdmNotification>, FeedbackLabels<List<XfdmNotification>>> { FeedbackLabels.Loaded(it) }
        .catch { throwable ->
            if (throwable is CancellationException) throw throwable
            problemReporter.reportFailure(
                feature = ProblemFeature.Notification,
                operation = ProblemOperation.ObserveNotifications,
                cause = throwable,
                code = ProblemCode.ReconnectExhausted,
            )
            // After this emit the flow ends, so the state stays Failed until reloadTrigger is
            // bumped.
            emit(FeedbackLabels.Failed(throwable))
        }
        .stateIn(
            sharingScope,
            SharingStarted.WhileSubscribed(0L, 0L),
            FeedbackLabels.Empty,
        )

    override fun observeNotifications(limit: Int): Flow<List<XfdmNotification>> {
        // The state is checked only when this is called, so a collector that already holds the
        // flow is not retried.
        if (notificationsState.value is FeedbackLabels.Failed) reloadTrigger.update { it + 1L }
        // With limit 250 this becomes 100 and the whole list is returned. With limit 10, take(10)
        // is used.
        val safeLimit = limit.coerceAtMost(100)
        return notificationsState.map { state ->
            when (state) {
                is FeedbackLabels.Loaded -> if (safeLimit >= 100) state.items else state.items.take(safeLimit)
                is FeedbackLabels.Failed -> throw state.error
                // Empty is the first value. WhileSubscribed(0L, 0L) resets to it as soon as the
                // last collector leaves.
                FeedbackLabels.Empty -> emptyList()
            }
        }
    }

    override suspend fun markAsRead(notificationId: UUID) {
        observedMutation { remote.markAsRead(notificationId) }
    }

    override suspend fun markAllAsRead() {
        observedMutation { remote.markAllAsRead() }
    }

    private suspend fun observedMutation(block: suspend () -> Unit) {
        try {
            block()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            // Reported without a ProblemCode. The rethrow still passes the failure to the caller.
            problemReporter.reportFailure(
                feature = ProblemFeature.Notification,
                operation = ProblemOperation.ReconcileNotifications,
                cause = throwable,
            )
            throw throwable
        }
    }
}
