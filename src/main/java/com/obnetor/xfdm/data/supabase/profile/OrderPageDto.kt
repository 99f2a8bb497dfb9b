package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 分页后的订单载荷。
 *
 * [ok] 表示请求是否成功，[error] 为错误信息；`limit / offset / total / hasMore`
 * 描述当前页的分页状态，[items] 为当前页的订单。
 */
@Serializable
data class OrderPageDto(
    val ok: Boolean = false,
    val error: String? = null,
    val counts: OrderCountsDto = OrderCountsDto(),
    val total: Int = 0,
    val limit: Int = 0,
    val offset: Int = 0,
    @SerialName("has_more") val hasMore: Boolean = false,
    val items: List<OrderDto> = emptyList(),
)
