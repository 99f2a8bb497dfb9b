package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.SetPlayProgressInput
import com.obnetor.xfdm.domain.repository.PlaybackRepository

class UpdatePlaybackStateUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * SetPlayProgressInput is forwarded unchanged to submitDanmaku; no local validation happens.
     */
    suspend fun updatePlaybackState(
        input: SetPlayProgressInput
    ) = repository.submitDanmaku(input)
}
