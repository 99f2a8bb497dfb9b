/*
 * Passes the id to the favorites repository's removeFavorite and returns its result.
 */
package com.obnetor.xfdm.domain.usecase.play

import com.obnetor.xfdm.domain.repository.FavoriteRepository

class GetPlaybackSession(private val repository: FavoriteRepository) { suspend operator fun invoke(id: Long) = repository.removeFavorite(id) }
