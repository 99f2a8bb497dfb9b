/*
 * Pairs a favorited anime's status and favoritedAt string with display details; cover, year,
 * score, episode counts and format are nullable.
 */
package app.profile

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus

data class ProfileFavoriteAnime(
    val animeId: Long,
    val status: FavoriteStatus,
    val favoritedAt: String,
    val title: String,
    val coverUrl: String?,
    val releaseYear: Int?,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val format: String?,
)
