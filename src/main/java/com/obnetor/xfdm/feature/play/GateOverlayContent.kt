package com.obnetor.xfdm.feature.play

/**
 * The action label and the action callback are both optional and default to null.
 */
internal data class GateOverlayContent(
    // 图标资源 ID
    val icon: Int,
    // 标题
    val title: String,
    // 描述
    val description: String,
    // 动作标签
    val actionLabel: String? = null,
    // 动作回调
    val action: (() -> Unit)? = null,
)
