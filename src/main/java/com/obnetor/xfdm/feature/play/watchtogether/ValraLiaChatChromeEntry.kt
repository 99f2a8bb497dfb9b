package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.runtime.compositionLocalOf

/** 观影室「聊天」入口（未读角标 + 开关）。 */
data class ValraLiaChatChromeEntry(
    /** 未读数。 */
    val unread: Int,
    /** 开/合聊天。 */
    val onToggle: () -> Unit,
)

/** 播放器顶栏的聊天入口;为 null 时不显示按钮。 */
internal val LocalChatChromeEntry = compositionLocalOf<ValraLiaChatChromeEntry?> { null }
