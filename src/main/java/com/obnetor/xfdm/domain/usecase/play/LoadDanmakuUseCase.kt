package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository
import app.brasanex.DanmakuLoadRequest

/**
 * Passes the request unchanged to the repository's loadDanmaku.
 */
class LoadDanmakuUseCase(private val repository: PlaybackRepository) { suspend operator fun invoke(request: DanmakuLoadRequest) = repository.loadDanmaku(request) }
