/*
 * Implements the watch-together subscription repository. It sends room actions through the signal
 * sender, tagged with the device id and a client session token, and exposes channel and chat
 * events from their drivers. Errors other than cancellation become failure outcomes or a null
 * token instead of propagating.
 */
package com.obnetor.xfdm.data.repository.watchtogether

import app.clienttrust.SessionToken
import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.data.supabase.watchtogether.RoomSignalSender
import com.obnetor.xfdm.data.supabase.watchtogether.ValraLiaChannelDriver
import com.obnetor.xfdm.data.supabase.watchtogether.ValraLiaChatChannelDriver
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.repository.SubscriptionRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import app.valralia.RoomAction
import app.valralia.RoomOutcome

@Singleton
class WatchTogetherRepositoryImpl @Inject constructor(
    private val remote: RoomSignalSender,
    private val channelDriver: ValraLiaChannelDriver,
    private val chatDriver: ValraLiaChatChannelDriver,
    private val clientSessionProvider: StatusSource,
    private val deviceInstance: WatchTogetherDeviceInstance,
) : SubscriptionRepository {

    // Retries once with a freshly fetched client session when the first call failed for a session reason.
    override suspend fun subscribe(action: RoomAction): RoomOutcome {
        val first = callOnce(action, clientSessionToken(forceRefresh = false))
        // A success, or a failure whose error is not session-related, is returned as it is with no
        // second attempt.
        if (first !is RoomOutcome.FailureOutcome || first.error !in sessionErrorCodes) return first
        // If a forced refresh still yields no token, the first failure is returned rather than
        // retrying without one.
        val token = clientSessionToken(forceRefresh = true) ?: return first
        return callOnce(action, token)
    }

    override fun observeChannel(roomId: String) = channelDriver.events(roomId)

    override fun observePresence(roomId: String) = chatDriver.events(roomId)

    /**
     * Cancellation is rethrown so the caller's coroutine still stops, and every other exception
     * becomes a Transport failure.
     */
    private suspend fun callOnce(action: RoomAction, clientSessionToken: SessionToken?): RoomOutcome = try {
        remote.send(action, deviceInstance.deviceId, clientSessionToken)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        RoomOutcome.FailureOutcome(WatchTogetherError.Transport)
    }

    private suspend fun clientSessionToken(forceRefresh: Boolean): SessionToken? = try {
        val state = clientSessionProvider.fetchStatus(forceRefresh)
        // Only a Ready state supplies a token. Any other state, or an exception, yields null, and
        // the action is then sent without a token.
        if (state is ClientTrustState.Ready) state.session.token else null
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }

    private companion object {
        val sessionErrorCodes = setOf(
            WatchTogetherError.ClientSessionRequired,
            WatchTogetherError.ClientSessionExpired,
        )
    }
}
