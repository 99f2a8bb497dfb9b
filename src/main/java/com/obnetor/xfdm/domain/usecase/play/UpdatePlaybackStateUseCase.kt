package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.SetPlayProgressInput
import com.obnetor.xfdm.domain.repository.PlaybackRepository

class UpdatePlaybackStateUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * SetPlayProgressInput is forwarded unchanged to saveWatchProgress; no local validation happens.
     */
    suspend operator fun invoke(
        input: SetPlayProgressInput
    ) = repository.saveWatchProgress(input)
}
