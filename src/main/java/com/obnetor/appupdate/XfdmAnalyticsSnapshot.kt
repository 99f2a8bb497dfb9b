/*
 * Flattens the active tab and every overlay or screen flag into one value for analytics. The
 * fields are independent, so the type does not prevent several flags from being true together.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.ui.navigation.XfdmTab

internal data class XfdmAnalyticsSnapshot(
    val activeTab: XfdmTab,
    val showSettings: Boolean,
    val showAbout: Boolean,
    val showWechatBinding: Boolean,
    val showOperationSettings: Boolean,
    val showProductFeedback: Boolean,
    val showSearch: Boolean,
    val showNotifications: Boolean,
    val hasDetail: Boolean,
    val hasSeries: Boolean,
    val hasCategory: Boolean,
    val showRecentUpdates: Boolean,
    val detailIsTopLayer: Boolean,
    val hasPlayback: Boolean,
    val hasExam: Boolean,
)
