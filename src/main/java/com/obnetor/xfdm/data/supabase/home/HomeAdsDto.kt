/*
 * Decodes a home-ads payload keyed by four placement names and converts it to the domain HomeAds,
 * passing each ad its own placement key.
 */
package com.obnetor.xfdm.data.supabase.home

import app.home.HomeAds
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so a payload that omits a placement still decodes.
 */
@Serializable
data class HomeAdsDto(
    @SerialName("home_carousel") val homeCarousel: List<HomeAdDto> = emptyList(),
    @SerialName("home_below_carousel") val homeBelowCarousel: List<HomeAdDto> = emptyList(),
    @SerialName("recent_below_list") val recentBelowList: List<HomeAdDto> = emptyList(),
    @SerialName("schedule_below_weekly") val scheduleBelowWeekly: List<HomeAdDto> = emptyList(),
) {
    /**
     * HomeAds is built positionally, so this argument order is what assigns each list to its slot.
     */
    fun toDomain(): HomeAds = HomeAds(
        homeCarousel.map { it.toDomain("home_carousel") },
        homeBelowCarousel.map { it.toDomain("home_below_carousel") },
        recentBelowList.map { it.toDomain("recent_below_list") },
        scheduleBelowWeekly.map { it.toDomain("schedule_below_weekly") },
    )
}
