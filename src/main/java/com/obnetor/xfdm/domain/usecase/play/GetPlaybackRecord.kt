package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

/**
 * Returns the signed-in user's latest saved progress for this episode, or null.
 */
class GetPlaybackRecord(private val repository: PlaybackRepository) { suspend operator fun invoke(id: Long) = repository.getEpisodeProgress(id) }
