package app.profile

import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus

/** 订单列表中的单个订单。 */
data class ProfileOrder(
    val id: String,
    val tradeNo: String,
    val productName: String,
    val durationDays: Int?,
    val amount: Double,
    val originalPrice: Double?,
    val payMethod: String?,
    val status: ProfileOrderStatus,
    val createdAt: String,
    val paidAt: String?,
    val isLegacy: Boolean,
    val payUrl: String?,
    val expiresAt: String?,
    val canCancel: Boolean,
)
