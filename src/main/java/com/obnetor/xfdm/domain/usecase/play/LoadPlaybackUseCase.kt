package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

class LoadPlaybackUseCase(
    private val repository: PlaybackRepository
) {
    /**
     * url is passed unchanged to probePlaybackUrl; no caching or retry happens here.
     */
    suspend operator fun invoke(url: String) =
        repository.probePlaybackUrl(url)
}
