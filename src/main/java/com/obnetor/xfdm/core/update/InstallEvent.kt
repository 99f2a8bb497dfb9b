package com.obnetor.xfdm.core.update

import android.content.Intent

/**
 * Special one-time events that aren't persistent states.
 */
sealed interface InstallEvent {
    /**
     * Carries the settings Intent to launch for the unknown-sources permission.
     */
    data class AwaitingUnknownSourcesPermission(
        val settingsIntent: Intent,
    ) : InstallEvent

    data class SessionCommitted(
        val sessionId: Int,
    ) : InstallEvent
}
