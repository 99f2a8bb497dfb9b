/*
 * After the background delay, pauses playback and then closes the session, but only while it is
 * still not stopped, not closed and in the background. Both steps check that state under the
 * session mutex.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.PlaybackCommand
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun ValraLiaSession.checkAfterBackground() {
    delay(timing.backgroundDelayMs())
    var pauseCommand: PlaybackCommand.Pause? = null

    mutex.withLock {
        if (isStopped || isInForeground || isClosed) return

        pauseCommand = pauseCommandForBackground()
    }

    // The command is sent without holding the mutex; the session is closed only afterwards.
    pauseCommand?.let { command ->
        scope.launch {
            sendCommand(command)
        }.join()
    }

    // The state is checked again because the mutex was released while the pause was sent; a return
    // to the foreground in that gap keeps the session open.
    mutex.withLock {
        if (!isStopped && !isInForeground && !isClosed) {
            close()
        }
    }
}
