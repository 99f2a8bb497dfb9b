/*
 * Exception that pairs a message and an optional cause with an UpdateFailureCode.
 */
package com.obnetor.xfdm.core.update

class UpdateSecurityException(
    val code: UpdateFailureCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
