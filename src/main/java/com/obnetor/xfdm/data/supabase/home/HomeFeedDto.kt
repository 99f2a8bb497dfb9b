/*
 * Holds the home feed as decoded from JSON: one list per section, plus announcements and ads. It
 * maps the feed to the domain HomeFeed. Every field has a default, so a missing key gives an empty
 * section instead of a decode error.
 */
package com.obnetor.xfdm.data.supabase.home

import app.home.HomeFeed
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedDto(
    val recommended: List<HomeAnimeCardDto> = emptyList(),
    @SerialName("today_schedule") val todaySchedule: List<HomeAnimeCardDto> = emptyList(),
    @SerialName("recently_new") val recentlyNew: List<HomeAnimeCardDto> = emptyList(),
    @SerialName("recently_old") val recentlyOld: List<HomeAnimeCardDto> = emptyList(),
    @SerialName("series_rating") val seriesRating: List<HomeAnimeCardDto> = emptyList(),
    val announcements: List<HomeAnnouncementDto> = emptyList(),
    val ads: HomeAdsDto = HomeAdsDto(),
) {
    /**
     * The fetch time and cache flag are not part of the JSON, so the caller supplies them.
     */
    fun toDomain(
        fetchedAtEpochMillis: Long?,
        isFromCache: Boolean,
    ): HomeFeed {
        return HomeFeed(
            recommended = recommended.map { it.toAnimeCard() },
            todaySchedule = todaySchedule.map { it.toScheduleCard() },
            recentlyNew = recentlyNew.map { it.toAnimeCard() },
            recentlyOld = recentlyOld.map { it.toAnimeCard() },
            seriesRating = seriesRating.map { it.toSeriesCard() },
            announcements = announcements.map { it.toDomain() },
            ads = ads.toDomain(),
            fetchedAtEpochMillis = fetchedAtEpochMillis,
            isFromCache = isFromCache,
        )
    }
}
