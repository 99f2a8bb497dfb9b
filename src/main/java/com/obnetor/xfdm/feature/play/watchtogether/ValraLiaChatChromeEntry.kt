package com.obnetor.xfdm.feature.play.watchtogether

/** 观影室「聊天」入口（未读角标 + 开关）。 */
data class ValraLiaChatChromeEntry(
    /** 未读数。 */
    val unread: Int,
    /** 开/合聊天。 */
    val onToggle: () -> Unit,
)
