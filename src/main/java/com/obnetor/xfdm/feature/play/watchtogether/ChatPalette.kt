package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.ui.graphics.Color

/**
 * 一起看聊天面板的配色数据。
 */
internal data class ChatPalette(
    val title: Color,
    val text: Color,
    val name: Color,
    val meta: Color,
    val hint: Color,
    val divider: Color,
    val otherBubble: Color,
    val mineBubble: Color,
    val hostTagBg: Color,
    val hostTagText: Color,
    val danger: Color,
    val retry: Color,
    val inputBg: Color,
    val inputBorder: Color?,
    val placeholder: Color,
    val sendDisabled: Color,
    // 是否显示头像
    val showAvatar: Boolean,
    // 气泡正文是否用放大字号
    val bodyStyleLarge: Boolean,
)
