/*
 * Enumerates the actions during which a problem or breadcrumb is recorded: startup and session
 * work, the update steps from check to install, playback source and player setup, downloads and
 * offline leases, content loading, notifications, auth, profile, danmaku, comments and progress
 * sync. Each wireName is the snake_case form of its constant, and that string is what leaves the
 * app. RealSentryBridge uses it as the breadcrumb message prefix and as the "operation" data
 * value, so keep wireNames stable when renaming constants.
 */
package com.obnetor.xfdm.core.observability

/**
 * 操作动作类型
 */
enum class ProblemOperation(val wireName: String) {
    StartupRefresh("startup_refresh"),
    BackgroundReconcile("background_reconcile"),
    CacheMaintenance("cache_maintenance"),
    CreateSession("create_session"),
    RefreshSession("refresh_session"),
    CheckUpdate("check_update"),
    DownloadUpdate("download_update"),
    VerifyUpdate("verify_update"),
    InstallUpdate("install_update"),
    IssuePlaybackSource("issue_playback_source"),
    SelectPlaybackRoute("select_playback_route"),
    PreparePlayer("prepare_player"),
    EnhanceVideo("enhance_video"),
    StartDownload("start_download"),
    ReconcileDownload("reconcile_download"),
    RepairDownload("repair_download"),
    DeleteDownload("delete_download"),
    RenewOfflineLease("renew_offline_lease"),
    ResolveOfflinePlayback("resolve_offline_playback"),
    LoadHome("load_home"),
    LoadDiscover("load_discover"),
    LoadRanking("load_ranking"),
    LoadSchedule("load_schedule"),
    Search("search"),
    SearchHintProbe("search_hint_probe"),
    LoadDetail("load_detail"),
    LoadSeries("load_series"),
    ObserveNotifications("observe_notifications"),
    ReconcileNotifications("reconcile_notifications"),
    SignIn("sign_in"),
    RefreshAuth("refresh_auth"),
    SignOut("sign_out"),
    LoadProfile("load_profile"),
    UpdateProfile("update_profile"),
    LoadServiceStatus("load_service_status"),
    LoadDanmaku("load_danmaku"),
    SendDanmaku("send_danmaku"),
    ReportDanmaku("report_danmaku"),
    RenderDanmaku("render_danmaku"),
    LoadComments("load_comments"),
    MutateComment("mutate_comment"),
    SyncProgress("sync_progress"),
}
