/*
 * Builds genre options from the repository's meta tags, keeping only trimmed, non-empty tags that
 * are absent from the built-in GenreCatalog.
 */
package com.obnetor.xfdm.domain.usecase.discover

import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import discover.GenreCatalog

class GetDiscoverGenreOptionsUseCase(
    private val repository: MediaUploadRepository
) {
    /**
     * Trimming runs before the filter and distinct steps, so " Jazz" and "Jazz" collapse into one
     * entry, and the first occurrence's order is kept.
     */
    suspend fun getGenreOptions(): List<String> = repository.metaTags()
        .asSequence()
        .map(String::trim)
        .filter(::isUnknownGenre)
        .distinct()
        .toList()

    companion object {
        // Non-empty genres that are not already part of the built-in catalog.
        fun isUnknownGenre(genre: String): Boolean =
            genre.isNotEmpty() && genre !in GenreCatalog.genres()
    }
}
