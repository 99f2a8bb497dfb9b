package com.obnetor.xfdm.feature.profile

/**
 * 个人页会员佩戴区块的展示状态。
 *
 * @property iconUrl 徽章图标 URL，可能为 `null`。
 * @property name 徽章名称。
 * @property description 徽章描述。
 * @property isWearing 当前是否已有徽章处于佩戴状态。
 * @property canUnwear 是否允许执行取消佩戴动作。
 */
data class WornBadgeUiState(
    val iconUrl: String?,
    val name: String,
    val description: String,
    val isWearing: Boolean,
    val canUnwear: Boolean
)
