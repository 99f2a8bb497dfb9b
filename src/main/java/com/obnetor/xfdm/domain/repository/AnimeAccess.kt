/*
 * Models four outcomes of fetching anime detail: a payload with an optional notice, a not-found or
 * locked anime id, or an error.
 */
package com.obnetor.xfdm.domain.repository

import anime.detail.AnimeDetailPayload

sealed interface AnimeAccess {
    data class Content(
        val payload: AnimeDetailPayload,
        val notice: String? = null,
    ) : AnimeAccess

    data class NotFound(
        val animeId: Long,
    ) : AnimeAccess

    data class Locked(
        val animeId: Long,
    ) : AnimeAccess

    data class Error(
        val message: String,
        val cause: Throwable?,
    ) : AnimeAccess
}
