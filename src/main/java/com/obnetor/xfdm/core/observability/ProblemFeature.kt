/*
 * Lists the app areas a problem or breadcrumb can belong to. Each constant carries a lowercase
 * snake_case wireName, which RealSentryBridge puts into breadcrumb categories as xfdm.<wireName>.
 */
package com.obnetor.xfdm.core.observability

/**
 * 需要关注的领域
 */
enum class ProblemFeature(val wireName: String) {
    Startup("startup"),
    ClientTrust("client_trust"),
    Update("update"),
    Playback("playback"),
    Download("download"),
    OfflinePlayback("offline_playback"),
    Cache("cache"),
    Home("home"),
    Discover("discover"),
    Ranking("ranking"),
    Schedule("schedule"),
    Search("search"),
    Detail("detail"),
    Series("series"),
    Notification("notification"),
    Auth("auth"),
    Profile("profile"),
    ServiceStatus("service_status"),
    Danmaku("danmaku"),
    Comment("comment"),
    Progress("progress"),
}
