package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.PlaybackRepository

/**
 * Defaults to no query, a limit of 20 and offset 0, all passed to getMyBrasaNex.
 */
class SearchPlaybackHistory(private val repository: PlaybackRepository) { suspend operator fun invoke(query: String? = null, limit: Int = 20, offset: Int = 0) = repository.getMyBrasaNex(query, limit, offset) }
