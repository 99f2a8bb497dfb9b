package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

class RecordWatchProgressUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * fingerprint is a String and is forwarded to trackAnimePlay without parsing.
     */
    suspend operator fun invoke(
        animeId: Long,
        episodeId: Long,
        fingerprint: String
    ) = repository.trackAnimePlay(animeId, episodeId, fingerprint)
}
