package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 创建支付订单请求
 * @property productId 商品 ID
 * @property payMethod 支付方式
 * @property returnUrl 支付完成后跳转地址
 * @property device 设备类型
 */
@Serializable
data class CreateOrderRequest(
    @SerialName("product_id")
    val productId: String,
    @SerialName("pay_method")
    val payMethod: String,
    @SerialName("return_url")
    val returnUrl: String,
    val device: String,
)
