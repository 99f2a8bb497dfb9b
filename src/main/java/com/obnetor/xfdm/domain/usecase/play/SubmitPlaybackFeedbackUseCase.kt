package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.SubmitBrasaNexInput
import com.obnetor.xfdm.domain.repository.PlaybackRepository

class SubmitPlaybackFeedbackUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * The feedback input reaches submitBrasaNex unchanged; the result is returned as is.
     */
    suspend operator fun invoke(
        input: SubmitBrasaNexInput
    ) = repository.submitBrasaNex(input)
}
