package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.play.DanmakuMode

/**
 * 弹幕输入区的界面状态。
 *
 * - 当前颜色、当前模式、草稿文本、是否发送中、阻止状态、考试冷却时刻。
 */
data class DanmakuComposerUiState(
    /** 当前选中颜色，默认取调色板首项。 */
    val color: String = sectionLabels.first(),

    /** 当前模式。 */
    val mode: DanmakuMode = DanmakuMode.Scroll,

    /** 草稿文本。 */
    val draft: String = "",

    /** 是否发送中。 */
    val sending: Boolean = false,

    /** 弹幕阻止状态。 */
    val block: DanmakuGateState? = DanmakuGateState.Checking,

    /** 考试冷却截止时间。 */
    val examCooldownUntil: String? = null,
)
