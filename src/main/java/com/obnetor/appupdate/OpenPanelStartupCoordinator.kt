package com.obnetor.appupdate

import com.obnetor.xfdm.core.analytics.AnalyticsInitializer
import com.obnetor.xfdm.core.analytics.AnalyticsSdkConfig
import com.obnetor.xfdm.core.analytics.InitResult
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether OpenPanel product analytics has been started in this process. */
enum class OpenPanelStartupState { Inactive, Active }

/**
 * Starts OpenPanel analytics once the privacy policy is accepted. Until then nothing is sent.
 */
@Singleton
class OpenPanelStartupCoordinator @Inject constructor(
    private val initializer: AnalyticsInitializer,
) {
    private val _state = MutableStateFlow(OpenPanelStartupState.Inactive)
    val state: StateFlow<OpenPanelStartupState> = _state.asStateFlow()

    /**
     * Returns true only for the call that started analytics, so the startup is recorded once.
     */
    fun shouldOpen(privacyConsentAccepted: Boolean?, config: AnalyticsSdkConfig): Boolean {
        if (privacyConsentAccepted != true || _state.value == OpenPanelStartupState.Active) return false
        val started = initializer.initialize(config) is InitResult.Initialized
        if (started) _state.value = OpenPanelStartupState.Active
        return started
    }
}
