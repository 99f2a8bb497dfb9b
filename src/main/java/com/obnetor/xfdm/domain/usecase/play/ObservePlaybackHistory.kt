package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

/**
 * Not suspending; returns observePlayback's result for this id directly.
 */
class ObservePlaybackHistory(private val repository: PlaybackRepository) { operator fun invoke(id: Long) = repository.observePlayback(id) }
