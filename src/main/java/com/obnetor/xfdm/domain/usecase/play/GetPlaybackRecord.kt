package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

/**
 * Returns the repository's play info for this id.
 */
class GetPlaybackRecord(private val repository: PlaybackRepository) { suspend operator fun invoke(id: Long) = repository.getPlayInfo(id) }
