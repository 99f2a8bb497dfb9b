package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.SendDanmakuInput
import com.obnetor.xfdm.domain.repository.PlaybackRepository

class UpdatePlaybackProgressUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * No validation happens here; the SendDanmakuInput reaches updatePlaybackState unchanged.
     */
    suspend fun updateProgress(
        input: SendDanmakuInput
    ) = repository.updatePlaybackState(input)
}
