/*
 * A plain enum with no fields or methods.
 */
package com.obnetor.xfdm.feature.profile

/** 支付结果页的阶段：Hidden 不显示结果页，其余各对应结果页的一种内容。 */
enum class PaymentPhase {
    Hidden,
    Loading,
    Paid,
    Pending,
    Failed,
    Error,
    Missing,
}
