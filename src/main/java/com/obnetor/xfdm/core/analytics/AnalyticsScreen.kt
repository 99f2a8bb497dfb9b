/*
 * Names the app's screens for analytics, pairing each constant with a fixed snake_case wireName;
 * multiword constants such as AnimeDetail map to underscored strings like anime_detail.
 */
package com.obnetor.xfdm.core.analytics

enum class AnalyticsScreen(val wireName: String) {
    Home("home"),
    Discover("discover"),
    Ranking("ranking"),
    Schedule("schedule"),
    Profile("profile"),
    Search("search"),
    Notifications("notifications"),
    AnimeDetail("anime_detail"),
    SeriesDetail("series_detail"),
    Category("category"),
    RecentUpdates("recent_updates"),
    Settings("settings"),
    OperationSettings("operation_settings"),
    About("about"),
    WechatBinding("wechat_binding"),
    MyBadges("my_badges"),
    ProductFeedback("product_feedback"),
    Playback("playback"),
    Exam("exam")
}
