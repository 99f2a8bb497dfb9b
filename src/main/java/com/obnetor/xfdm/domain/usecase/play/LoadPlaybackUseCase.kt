package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

class LoadPlaybackUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * videoId is passed unchanged to getVideoSource; no caching or retry happens here.
     */
    suspend fun loadPlayback(videoId: String) =
        repository.getVideoSource(videoId)
}
