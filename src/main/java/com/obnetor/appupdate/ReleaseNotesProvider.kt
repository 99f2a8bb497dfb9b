/*
 * Supplies the what's-new entries for a release, chosen by exact version name.
 */
package com.obnetor.appupdate

import icons.AppIcons

/** 版本更新亮点提供者 */
internal object ReleaseNotesProvider {
    // 仅当版本名匹配时展示
    private val highlights = listOf(
        WhatsNewEntry(AppIcons.updateCheck, "更新检查更可靠", "手机时间不准也能正常收到新版本"),
        WhatsNewEntry(AppIcons.download, "下载更稳", "修复后台下载、删除与下载页的多处闪退"),
        WhatsNewEntry(AppIcons.playback, "播放更稳", "修复长按弹幕、切换画质增强时偶发闪退"),
        WhatsNewEntry(AppIcons.comment, "评论区修复", "修复部分用户评论列表打不开"),
    )

    /**
     * The match is exact and untrimmed, so any other name, such as "6.0.26 " or "6.0.27", yields
     * an empty list.
     */
    fun highlightsFor(versionName: String): List<WhatsNewEntry> =
        if (versionName == "6.0.26") highlights else emptyList()
}
