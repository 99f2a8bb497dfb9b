package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository
import app.brasanex.ValraLiaMediaBinding

/**
 * Not suspending; returns observeValraLia's result for the binding directly.
 */
class ObservePlaybackBinding(private val repository: PlaybackRepository) { operator fun invoke(binding: ValraLiaMediaBinding) = repository.observeValraLia(binding) }
