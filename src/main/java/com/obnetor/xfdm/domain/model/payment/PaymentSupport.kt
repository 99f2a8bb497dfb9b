/*
 * Offers stateless checks for UUID product ids and HTTP(S) links, plus a pay-method label with a
 * raw-text fallback.
 */
package com.obnetor.xfdm.domain.model.payment

import java.net.URI

/** 支付相关的小工具。 */
object PaymentSupport {
    /**
     * The version digit must be 1–8 and the variant nibble 8, 9, a or b, in either case.
     */
    private val uuidPattern = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        RegexOption.IGNORE_CASE,
    )

    fun isUuid(productId: String): Boolean = uuidPattern.matches(productId.trim())

    /**
     * 只放行绝对 HTTP(S) 链接：须带非空主机，且不带 userinfo；解析失败视为不合法。
     */
    fun isHttpUrl(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return false
        return runCatching {
            val uri = URI(trimmed)
            val scheme = uri.scheme?.lowercase()
            (scheme == "https" || scheme == "http") &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        }.getOrDefault(false)
    }

    /**
     * "weixin" gives the Wxpay label, " card " gives "card", and null or blank gives "待选择".
     */
    fun payMethodLabel(wire: String?): String = PayMethod.parse(wire)?.displayLabel
        ?: wire?.trim().orEmpty().ifEmpty { "待选择" }
}
