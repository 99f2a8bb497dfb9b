/*
 * Holds the four string fields of a GeeTest pass, which CaptchaSucceeded carries.
 */
package com.obnetor.xfdm.core.security

data class GeetestToken(
    val lotNumber: String,
    val captchaOutput: String,
    val passToken: String,
    val genTime: String,
)
