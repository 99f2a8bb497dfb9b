/*
 * Connects app foreground and background changes, default-network changes and account session
 * updates to payment recovery, membership refresh and ad-free permit sync. registerObservers wires
 * all three sources, and afterwards the lifecycle callbacks and the network callback both route
 * through notifyRecovery. The only shared state is the started flag and the refresher, which is
 * suspended while the app is in the foreground and resumed when it goes to the background.
 */
package com.obnetor.appupdate

import dravovex.AdSessionState
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.obnetor.xfdm.core.network.AuthSessionRefresher
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository
import com.obnetor.xfdm.domain.usecase.payment.RefreshMembershipSessionUseCase
import com.obnetor.xfdm.domain.usecase.payment.RetryPaymentRecoveryUseCase
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.launch

@Singleton
class AuthRecoveryLifecycle @Inject constructor(
    @ApplicationContext private val context: Context,
    private val refresher: AuthSessionRefresher,
    private val notifyPaymentRecoveryEntry: Provider<RetryPaymentRecoveryUseCase>,
    private val refreshMembershipSession: Provider<RefreshMembershipSessionUseCase>,
    private val userRepository: Provider<LibrarySearchRepository>,
    private val adFreePermits: Provider<AdFreeSyncRepository>,
) : DefaultLifecycleObserver {
    /**
     * Stays true after the first onStart, so later starts are reported as Foreground rather than
     * ColdStart.
     */
    private var started = false

    /**
     * Each call adds another lifecycle observer, network callback and session collector, so
     * repeated calls duplicate every trigger.
     */
    fun registerObservers() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        observeAccountForPermitSync()
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // If the ConnectivityManager service is unavailable, network recovery is skipped silently.
        connectivityManager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Starts false, so the first validated network reported after registration counts as a
            // recovery.
            private var hasInternetCapability = false

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                val currentHasInternet = networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                )
                // Only react when a validated connection comes back, not on every capability update.
                if (currentHasInternet && !hasInternetCapability) {
                    refresher.resetBackoff()
                    notifyRecovery(PaymentRecoveryEntry.NetworkRecovery)
                }
                hasInternetCapability = currentHasInternet
            }

            override fun onLost(network: Network) {
                // Resetting on loss lets the next validated network trigger recovery again.
                hasInternetCapability = false
            }
        })
    }

    override fun onStart(owner: LifecycleOwner) {
        refresher.setSuspended(true)
        // For example, launch gives ColdStart, and each return from background gives Foreground.
        val entry = if (started) PaymentRecoveryEntry.Foreground else PaymentRecoveryEntry.ColdStart
        started = true
        notifyRecovery(entry)
    }

    override fun onStop(owner: LifecycleOwner) {
        refresher.setSuspended(false)
    }

    /**
     * The two use cases are launched in separate coroutines so neither waits for the other. The
     * providers are resolved only when a notification fires.
     */
    private fun notifyRecovery(entry: PaymentRecoveryEntry) {
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            notifyPaymentRecoveryEntry.get().retryRecovery(entry)
        }
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            refreshMembershipSession.get().refreshMembership(entry)
        }
    }

    private fun observeAccountForPermitSync() {
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            var lastAccountId: String? = null
            userRepository.get().observeResults().collect { session: AdSessionState ->
                // Sync ad-free permits once per newly signed-in account.
                val accountId = (session as? AdSessionState.Session)?.accountId?.takeIf { it.isNotBlank() }
                // Traces: A then A syncs once; A, signed out, A syncs twice; A then B syncs twice.
                // Non-Session states and blank ids clear the memory.
                if (accountId != null && accountId != lastAccountId) {
                    lastAccountId = accountId
                    adFreePermits.get().requestSync(AdFreeSyncTrigger.Manual)
                    return@collect
                }
                if (accountId == null) {
                    lastAccountId = null
                }
            }
        }
    }
}
