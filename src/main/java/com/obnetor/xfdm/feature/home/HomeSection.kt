/*
 * Five home-screen sections, passed as parameters to several HomeScreen functions.
 */
package com.obnetor.xfdm.feature.home

enum class HomeSection {
    Recommended,
    TodaySchedule,
    RecentlyNew,
    RecentlyOld,
    SeriesRating,
}
