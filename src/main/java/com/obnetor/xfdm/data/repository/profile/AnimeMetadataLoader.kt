/*
 * Gets an anime's metadata by remotely fetching its detail images for the given id and keeping
 * only their metadata.
 */
package com.obnetor.xfdm.data.repository.profile

import com.obnetor.xfdm.data.supabase.detail.DetailRepository

internal class AnimeMetadataLoader(
    private val animeDetailRemote: DetailRepository,
) {
    suspend operator fun invoke(animeId: Long) =
        animeDetailRemote.fetchDetailImages(animeId).metadata
}
