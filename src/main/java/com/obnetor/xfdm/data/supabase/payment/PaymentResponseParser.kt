/*
 * Turns the raw JSON bodies from the backend's create, query and cancel order calls into domain
 * result types. Each parse method decodes with the shared json instance. When both the caller's
 * checkOk flag and the body's ok field are true, it checks the required identifiers and builds a
 * Success. Otherwise it maps the body's error code to a typed Failure, using the server message or
 * a fixed fallback message. A decoding exception is caught and becomes an Unknown failure, while
 * order payloads go through toOrder and the tolerant JsonObject readers at the end of the class.
 */
package com.obnetor.xfdm.data.supabase.payment

import com.obnetor.xfdm.domain.model.payment.CancelOrderErrorCode
import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus
import com.obnetor.xfdm.domain.model.payment.CreateOrderErrorCode
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.payment.QueryOrderErrorCode
import com.obnetor.xfdm.domain.model.payment.PaymentSupport
import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import app.payment.CancelOrderResult
import app.payment.CheckoutOrder
import app.payment.CreateOrderResult
import app.payment.QueryOrderResult

/**
 * Holds no state besides the json instance, so one instance can serve every call.
 */
class PaymentResponseParser @Inject constructor() {

    /**
     * Unknown keys are ignored, so extra server fields do not break decoding. coerceInputValues
     * lets a null or invalid value for a field with a default fall back to that default. isLenient
     * is false, so the body must be strict JSON.
     */
    val json = Json { configureJson() }

    fun parseCreateResponse(
        rawJson: String,
        requestedMethod: PayMethod,
        checkOk: Boolean,
    ): CreateOrderResult = runCatching {
        // Only the decode sits inside runCatching. An exception thrown later inside onSuccess, for
        // example from jsonPrimitive on an object-valued field, is not turned into a Failure.
        json.decodeFromString(CreateOrderResponseDto.serializer(), rawJson)
    }.fold(
        onSuccess = { response ->
            when {
                // Both flags must be true. A false checkOk sends even an ok body down the error
                // path.
                checkOk && response.ok -> {
                    val payUrl = response.payUrl?.trim().orEmpty()
                    val tradeNo = response.tradeNo?.trim().orEmpty()
                    val orderId = response.orderId?.trim().orEmpty()
                    // The values are trimmed first, so a whitespace-only tradeNo or orderId counts
                    // as missing. The pay URL must also pass PaymentSupport.isHttpUrl, or the
                    // whole response becomes a generic Unknown failure.
                    if (tradeNo.isEmpty() || orderId.isEmpty() || !PaymentSupport.isHttpUrl(payUrl)) {
                        CreateOrderResult.Failure(
                            code = CreateOrderErrorCode.Unknown,
                            message = "返回数据异常，请重试",
                        )
                    } else {
                        // If the server omits payMethod or PayMethod.parse cannot read it, the
                        // method the caller asked for is used.
                        CreateOrderResult.Success(
                            orderId = orderId,
                            tradeNo = tradeNo,
                            amount = parseAmount(response.amount),
                            payMethod = PayMethod.parse(response.payMethod) ?: requestedMethod,
                            payUrl = payUrl,
                        )
                    }
                }
                else -> {
                    // The pending-order check runs first. If it returns null, pending_order_exists
                    // falls into the else branch of mapCreateError and is reported as Unknown.
                    extractPendingOrder(response) ?: mapCreateError(response.error, response.message)
                }
            }
        },
        onFailure = {
            CreateOrderResult.Failure(
                code = CreateOrderErrorCode.Unknown,
                message = "返回数据异常，请重试",
            )
        },
    )

    fun parseQueryResponse(
        rawJson: String,
        checkOk: Boolean,
    ): QueryOrderResult = runCatching {
        json.decodeFromString(QueryOrderResponseDto.serializer(), rawJson)
    }.fold(
        onSuccess = { response ->
            when {
                // synced copies hypaySynced straight from the body. An ok body without an order,
                // id or tradeNo is still a Failure.
                checkOk && response.ok -> {
                    val order = response.order
                    val orderId = order?.id?.trim().orEmpty()
                    val tradeNo = order?.tradeNo?.trim().orEmpty()
                    if (order == null || orderId.isEmpty() || tradeNo.isEmpty()) {
                        QueryOrderResult.Failure(
                            code = QueryOrderErrorCode.Unknown,
                            message = "查询订单失败，请稍后重试",
                        )
                    } else {
                        QueryOrderResult.Success(
                            order = order.toOrder(),
                            synced = response.hypaySynced,
                        )
                    }
                }
                else -> mapQueryError(response.error, response.message)
            }
        },
        onFailure = {
            QueryOrderResult.Failure(
                code = QueryOrderErrorCode.Unknown,
                message = "查询订单失败，请稍后重试",
            )
        },
    )

    /**
     * Uses the same validation as parseQueryResponse, but the Success also carries cancel-specific
     * flags.
     */
    fun parseCancelResponse(
        rawJson: String,
        checkOk: Boolean,
    ): CancelOrderResult = runCatching {
        json.decodeFromString(CancelOrderResponseDto.serializer(), rawJson)
    }.fold(
        onSuccess = { response ->
            when {
                checkOk && response.ok -> {
                    val order = response.order
                    val orderId = order?.id?.trim().orEmpty()
                    val tradeNo = order?.tradeNo?.trim().orEmpty()
                    if (order == null || orderId.isEmpty() || tradeNo.isEmpty()) {
                        CancelOrderResult.Failure(
                            code = CancelOrderErrorCode.Unknown,
                            message = "取消失败，请稍后重试",
                        )
                    } else {
                        val mappedOrder = order.toOrder()
                        // A missing hypaySync block gives null == false, which is false. So
                        // hypayUnconfirmed is set only by an explicit ok=false while the order
                        // still maps to Pending. parseOrderStatus also maps an unknown status to
                        // Pending, so that status counts here too.
                        CancelOrderResult.Success(
                            order = mappedOrder,
                            cancelled = response.cancelled,
                            hypaySynced = response.hypaySynced,
                            // Still pending locally while the Hypay sync reported a failure
                            hypayUnconfirmed = mappedOrder.status == CheckoutOrderStatus.Pending &&
                                response.hypaySync?.ok == false,
                        )
                    }
                }
                else -> mapCancelError(response.error, response.message)
            }
        },
        onFailure = {
            CancelOrderResult.Failure(
                code = CancelOrderErrorCode.Unknown,
                message = "取消失败，请稍后重试",
            )
        },
    )

    /**
     * Returns null unless error is exactly pending_order_exists and orderId, tradeNo and expiresAt
     * are all non-blank after trimming. A blank server message is replaced by the default prompt.
     */
    fun extractPendingOrder(response: CreateOrderResponseDto): CreateOrderResult.PendingExists? {
        if (response.error != "pending_order_exists") return null

        val orderId = response.orderId?.trim().orEmpty()
        val tradeNo = response.tradeNo?.trim().orEmpty()
        val expiresAt = response.expiresAt?.trim().orEmpty()
        if (orderId.isEmpty() || tradeNo.isEmpty() || expiresAt.isEmpty()) return null

        return CreateOrderResult.PendingExists(
            orderId = orderId,
            tradeNo = tradeNo,
            expiresAt = expiresAt,
            message = response.message?.trim().orEmpty().ifEmpty {
                "你有一笔未支付订单，请先继续支付或取消后再下单"
            },
        )
    }

    /**
     * A null or missing amount gives 0.0. A number such as 12.5 or a numeric string such as
     * "12.50" gives 12.5. Unparsable content such as "abc" or a JSON null also gives 0.0.
     */
    fun parseAmount(amount: JsonElement?): Double = amount?.jsonPrimitive?.let { primitive ->
        primitive.doubleOrNull ?: primitive.contentOrNull?.toDoubleOrNull() ?: 0.0
    } ?: 0.0

    companion object {
        /**
         * This is private to the companion object and is only called from the json initializer
         * above.
         */
        private fun JsonBuilder.configureJson() {
            ignoreUnknownKeys = true
            isLenient = false
            coerceInputValues = true
        }
    }

    /**
     * A trimmed, non-blank server message always wins over the fallback. Several backend codes
     * share one error code, for example every product_/invalid_ price or duration code becomes
     * InvalidProduct. A null or unlisted error becomes Unknown.
     */
    fun mapCreateError(error: String?, message: String?): CreateOrderResult {
        val normalizedMessage = message?.trim()?.takeIf { it.isNotEmpty() }
        return when (error) {
            "product_not_found", "product_inactive", "invalid_product_id",
            "invalid_product_type", "invalid_price", "invalid_duration" -> CreateOrderResult.Failure(
                code = CreateOrderErrorCode.InvalidProduct,
                message = normalizedMessage ?: "套餐不可用，请刷新后重试",
            )

            "invalid_pay_method" -> CreateOrderResult.Failure(
                code = CreateOrderErrorCode.InvalidPayMethod,
                message = normalizedMessage ?: "请选择支付方式",
            )

            "hypay_misconfigured", "hypay_sign_invalid", "hypay_fetch_failed",
            "hypay_invalid_response", "hypay_create_failed" -> CreateOrderResult.Failure(
                code = CreateOrderErrorCode.HypayUnavailable,
                message = normalizedMessage ?: "支付通道暂时不可用，请稍后再试",
            )

            "unauthorized" -> CreateOrderResult.Failure(
                code = CreateOrderErrorCode.Unauthorized,
                message = normalizedMessage ?: "请先登录后再开通会员",
            )

            else -> CreateOrderResult.Failure(
                code = CreateOrderErrorCode.Unknown,
                message = normalizedMessage ?: "下单失败，请稍后重试",
            )
        }
    }

    /**
     * invalid_trade_no and order_not_found both become NotFound. Messages follow the same
     * trim-and-fallback rule as mapCreateError.
     */
    fun mapQueryError(error: String?, message: String?): QueryOrderResult {
        val normalizedMessage = message?.trim()?.takeIf { it.isNotEmpty() }
        return when (error) {
            "invalid_trade_no", "order_not_found" -> QueryOrderResult.Failure(
                code = QueryOrderErrorCode.NotFound,
                message = normalizedMessage ?: "找不到这笔订单",
            )

            "unauthorized" -> QueryOrderResult.Failure(
                code = QueryOrderErrorCode.Unauthorized,
                message = normalizedMessage ?: "请先登录后再查看支付结果",
            )

            else -> QueryOrderResult.Failure(
                code = QueryOrderErrorCode.Unknown,
                message = normalizedMessage ?: "查询订单失败，请稍后重试",
            )
        }
    }

    /**
     * Only hypay_misconfigured maps to HypayUnavailable here. Other hypay_ codes fall through to
     * Unknown, unlike in mapCreateError.
     */
    fun mapCancelError(error: String?, message: String?): CancelOrderResult {
        val normalizedMessage = message?.trim()?.takeIf { it.isNotEmpty() }
        return when (error) {
            "invalid_order_id", "invalid_body" -> CancelOrderResult.Failure(
                code = CancelOrderErrorCode.InvalidOrder,
                message = normalizedMessage ?: "订单无效，请刷新后重试",
            )

            "order_not_found" -> CancelOrderResult.Failure(
                code = CancelOrderErrorCode.NotFound,
                message = normalizedMessage ?: "找不到这笔订单",
            )

            "unauthorized" -> CancelOrderResult.Failure(
                code = CancelOrderErrorCode.Unauthorized,
                message = normalizedMessage ?: "请先登录",
            )

            "hypay_misconfigured" -> CancelOrderResult.Failure(
                code = CancelOrderErrorCode.HypayUnavailable,
                message = normalizedMessage ?: "支付通道暂不可用",
            )

            else -> CancelOrderResult.Failure(
                code = CancelOrderErrorCode.Unknown,
                message = normalizedMessage ?: "取消失败，请稍后重试",
            )
        }
    }

    /**
     * id and tradeNo fall back to an empty string. The parse methods have already rejected blank
     * values before calling this. A payUrl that fails isHttpUrl becomes null instead of failing
     * the order. The product name comes from the snapshot's name key, then from product_name.
     */
    fun QueryOrderDto.toOrder(): CheckoutOrder {
        val snapshot = productSnapshot
        return CheckoutOrder(
            id = id.orEmpty(),
            tradeNo = tradeNo.orEmpty(),
            amount = parseAmount(amount),
            status = parseOrderStatus(status),
            payUrl = payUrl?.trim()?.takeIf { PaymentSupport.isHttpUrl(it) },
            payMethod = payMethod,
            productName = snapshot.readString("name") ?: snapshot.readString("product_name"),
            durationDays = snapshot.readInt("duration_days"),
            isPermanent = snapshot.readBoolean("is_permanent"),
            paidAt = paidAt,
            createdAt = createdAt,
            expiresAt = expiresAt,
            canCancel = canCancel,
        )
    }

    /**
     * A null or unrecognised status maps to Pending, so the result is never null.
     */
    fun parseOrderStatus(status: String?): CheckoutOrderStatus = when (status) {
        "pending" -> CheckoutOrderStatus.Pending
        "paid" -> CheckoutOrderStatus.Paid
        "expired" -> CheckoutOrderStatus.Expired
        "refunded" -> CheckoutOrderStatus.Refunded
        "cancelled" -> CheckoutOrderStatus.Cancelled
        else -> CheckoutOrderStatus.Pending
    }

    /**
     * Returns null for a null object, a missing key, a JSON null or a blank string. A nested
     * object or array under the key makes jsonPrimitive throw.
     */
    fun JsonObject?.readString(key: String): String? = this?.get(key)
        ?.jsonPrimitive
        ?.contentOrNull
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    /**
     * Returns false when the object or key is absent. A true boolean or the exact string "true"
     * gives true. Any other value gives false.
     */
    fun JsonObject?.readBoolean(key: String): Boolean {
        val primitive = this?.get(key)?.jsonPrimitive ?: return false
        return primitive.booleanOrNull ?: (primitive.contentOrNull == "true")
    }

    /**
     * The content is tried as an integer first, so 30 and "30" both give 30. "30.0" fails
     * toIntOrNull, then doubleOrNull gives 30.0, which becomes 30. "30.9" is truncated to 30, and
     * "abc" gives null.
     */
    fun JsonObject?.readInt(key: String): Int? {
        val primitive = this?.get(key)?.jsonPrimitive ?: return null
        return primitive.contentOrNull?.toIntOrNull() ?: primitive.doubleOrNull?.toInt()
    }
}
