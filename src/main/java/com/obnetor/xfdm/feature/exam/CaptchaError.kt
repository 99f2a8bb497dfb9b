/*
 * Holds a captcha failure's code with an optional, possibly null message.
 */
package com.obnetor.xfdm.feature.exam

internal data class CaptchaError(val code: String, val message: String?)
