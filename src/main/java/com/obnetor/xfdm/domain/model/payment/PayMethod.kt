/*
 * Maps each payment channel to its wire value, display label and hint, and parses loose text back
 * to a channel.
 */
package com.obnetor.xfdm.domain.model.payment

/**
 * 支付渠道；[apiValue] 为接口传值。
 */
enum class PayMethod(val apiValue: String) {
    Alipay("alipay"),
    Wxpay("wxpay");

    val displayLabel: String
        get() = when (this) {
            Alipay -> "支付宝"
            Wxpay -> "微信支付"
        }

    val hint: String
        get() = when (this) {
            Alipay -> "跳转支付宝完成付款"
            Wxpay -> "跳转微信完成付款"
        }

    companion object {
        /**
         * Trim and lowercase run first, so " WeChat " yields Wxpay, while null or unknown text
         * yields null.
         */
        fun parse(s: String?): PayMethod? = when (s?.trim()?.lowercase()) {
            "alipay" -> Alipay
            "wxpay", "wechat", "weixin" -> Wxpay
            else -> null
        }
    }
}
