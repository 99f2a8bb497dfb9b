package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

class RecordWatchProgressUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * progressSec is a String and is forwarded to addComment without parsing.
     */
    suspend fun recordWatchProgress(
        animeId: Long,
        episodeId: Long,
        progressSec: String
    ) = repository.addComment(animeId, episodeId, progressSec)
}
