/*
 * Swaps each continue-watching item's thumbnail for a resolved image URL, with one async per item
 * and the input order kept by awaitAll.
 */
package com.obnetor.xfdm.data.repository.profile

import app.profile.ProfileContinueWatchingItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun ProfileRepositoryImpl.withTmdbBackdrops(items: List<ProfileContinueWatchingItem>): List<ProfileContinueWatchingItem> = coroutineScope {
    items.map { item ->
        async {
            // getOrNull turns a failed result into null, so that item keeps its old thumbnail.
            val backdrop = resultOfBridge {
                val detail = sourceId(item.animeId)
                resolveAvatarUrlFor(detail)
            }.getOrNull()
            // Null or blank URLs leave the item unchanged.
            if (!backdrop.isNullOrBlank()) {
                item.copy(thumbnailUrl = backdrop)
            } else {
                item
            }
        }
    }.awaitAll()
}
