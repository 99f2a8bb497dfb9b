package com.obnetor.xfdm.feature.profile

import androidx.annotation.DrawableRes

/**
 * 支持者权益的展示模型。
 *
 * @property icon 权益对应的图标资源。
 * @property title 权益标题。
 * @property description 权益说明文案。
 */
data class MembershipSupporterBenefit(
    @DrawableRes val icon: Int,
    val title: String,
    val description: String
)
