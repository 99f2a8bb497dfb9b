package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

/**
 * Defaults to no occurrence id, a limit of 20 and offset 0, all passed to getMyBrasaNex.
 */
class GetMyPlaybackReportsUseCase(private val repository: PlaybackRepository) { suspend operator fun invoke(occurrenceId: String? = null, limit: Int = 20, offset: Int = 0) = repository.getMyBrasaNex(occurrenceId, limit, offset) }
