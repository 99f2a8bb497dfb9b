package com.obnetor.xfdm.domain.model.payment

/**
 * 支付恢复的触发入口。
 */
enum class PaymentRecoveryEntry {
    /** 冷启动。 */
    ColdStart,
    /** 切回前台。 */
    Foreground,
    /** 网络恢复。 */
    NetworkRecovery,
    /** 订单已支付。 */
    OrdersPaid,
    /** 资料页。 */
    ProfilePage,
    /** 会员页。 */
    MembershipPage,
    /** 用户显式触发。 */
    UserRequest,
}
