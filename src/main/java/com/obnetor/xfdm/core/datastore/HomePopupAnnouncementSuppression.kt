package com.obnetor.xfdm.core.datastore

/**
 * 首页弹窗公告屏蔽记录。
 * @param localDate 公告记录对应的本地日期。
 * @param announcementIds 当日已屏蔽的公告 ID 集合。
 */
data class HomePopupAnnouncementSuppression(
    val localDate: String?,
    val announcementIds: Set<String>,
)
