package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.SendDanmakuInput
import com.obnetor.xfdm.domain.repository.PlaybackRepository

class UpdatePlaybackProgressUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * No validation happens here; the SendDanmakuInput reaches sendDanmaku unchanged.
     */
    suspend operator fun invoke(
        input: SendDanmakuInput
    ) = repository.sendDanmaku(input)
}
